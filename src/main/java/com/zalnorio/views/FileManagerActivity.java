/*
 * Opens the stored file passed in the extra file as a zip and shows each entry name, folders
 * included, in a plain list titled with the file's name.
 */
package com.zalnorio.views;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.zalnorio.filemanager.FFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the entries of the archive given in the extra "file".
 */
public class FileManagerActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FFile file = (FFile) getIntent().getSerializableExtra("file");
        setTitle(file.getName());
        ArrayList<String> entries = new ArrayList<String>();
        // try-with-resources closes the zip whether reading succeeds or fails.
        try (ZipFile zip = new ZipFile(file.getFullPath())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                entries.add(e.nextElement().getName());
            }
        } catch (IOException e) {
            // A file that isn't a readable zip leaves the list with only the entries read before
            // the error, often none.
            Log.e("FileManagerActivity", "cannot read " + file.getFullPath(), e);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
    }
}
