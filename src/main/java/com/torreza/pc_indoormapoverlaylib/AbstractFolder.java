package com.torreza.pc_indoormapoverlaylib;

/**
 * The venue's folder, handed in by the app.
 */
public abstract class AbstractFolder
{
    /**
     * Every file in the venue's folder, as the app lists them.
     */
    public abstract AbstractFile[] listFiles();

    /**
     * Never null: a missing file answers a null stream.
     */
    public abstract AbstractFile file(String name);
}
