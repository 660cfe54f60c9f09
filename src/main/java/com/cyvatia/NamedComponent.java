package com.cyvatia;

/**
 * Common naming and teardown contract for components.
 */
public interface NamedComponent {
    /**
     * Get the name of this object.
     *
     * @return The name of this object.
     */
    public String getName();

    /**
     * Set the name of this object.
     *
     * @param name The name of this object.
     */
    public void setName(String name);

    /**
     * For tidying the datas.
     */
    public void onDestroy();
}
