package com.evsania.hcreditshort.activity;

/**
 * Hosts the archive (credit application) steps, picked by the "FRAGMNET_TYPE" extra.
 */
public class ArchivesActivity extends SecurityActivity {
}
