package com.cyvatia;

import android.util.AttributeSet;

import java.io.IOException;

import org.briviro.core.EventManager;
import org.briviro.core.GraphicsManager;

/**
 * A virtual device hosts views and is set up with onCreate and torn down with onDestroy.
 */
public interface VirtualDevice {
    public final static String LOG_TAG = "VirtualDevice";

    public void onCreate();

    /**
     * For tidying the datas.
     */
    public void onDestroy();

    public void setMessage(String msg);

    public int getOrientation();

    /**
     * A view is drawn by the graphics manager and receives events, and is configured from XML
     * attributes before it reports ready.
     */
    public interface VirtualView extends GraphicsManager.Renderable, EventManager.Listener {

        /**
         * Set the parent of this view.
         */
        public void setParent(VirtualDevice screen);

        /**
         * Check if the view can be touched.
         *
         * @return The boolean value that indicates if the view can be touched.
         */
        public boolean isTouchable();

        /**
         * Set the view visible or gone.
         *
         * @param visible Visible if <code>true</code>,gone otherwise.
         */
        public void setVisible(boolean visible);

        /**
         * Check if the view is ready to present.
         * @return true if the view ready to present
         */
        public boolean isReady();

        /**
         * Initial this view from attributes.<br>
         * The attributes come from the xml file.
         *
         * @param attrs The attributes.
         * @param deviceHome The location of virtual devices.
         * @throws IOException
         */
        public void initFromAttributes(AttributeSet attrs, String deviceHome) throws IOException;
    }
}
