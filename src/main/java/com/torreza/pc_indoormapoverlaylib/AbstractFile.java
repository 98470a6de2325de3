package com.torreza.pc_indoormapoverlaylib;

import java.io.InputStream;

/**
 * A venue file, handed in by the app.
 */
public abstract class AbstractFile
{
    /**
     * The file's name, as the app reports it.
     */
    public abstract String getName();

    /**
     * Null when the file cannot be read.
     */
    public abstract InputStream getInputStream();
}
