package com.dorderio.ccsyzycmztjcscnadmmy;

import org.briviro.core.BriviroActivity;

/**
 * Application entry activity; all behaviour comes from BriviroActivity.
 */
public class AppActivity extends BriviroActivity {
}
