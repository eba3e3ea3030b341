/*
 * Upload progress as two long byte counters, so sizes beyond the int range of about 2 GB still
 * fit.
 */
package com.evsania.hcreditshort.platform.api.base;

import java.io.Serializable;

/**
 * Upload progress in bytes.
 */
public class ProgressInfo implements Serializable {

    public long completeSize;
    public long totalSize;
}
