/*
 * Holds the Context it is built with and declares no operations of its own.
 */
package com.evsania.hcreditshort.business.file;

import android.content.Context;

public class FileServiceImpl implements FileService {

    private final Context context;

    public FileServiceImpl(Context context) {
        this.context = context;
    }
}
