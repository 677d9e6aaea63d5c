/*
 * Keeps the app's interface images in a local directory under fixed names. cacheImages first seeds
 * each file from the bundled asset resources/<name> when it is missing or empty. It then replaces
 * the file from its configured URL when stale, so a bundled image of the right size whose copy
 * time is not older than the configured date saves a download. Tab buttons are named by position,
 * starting at 1.
 */
package com.zenlator.android.webapp.config;

import com.zenlator.android.webapp.HttpPageLoader;
import com.zenlator.android.webapp.WebApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class WebAppImages {
    
    public static void cacheImages(WebApp app, WebAppConfig config, File imgDir) throws IOException {
        
        File target;
        
        // The on and active back buttons are handled only when the off button is configured.
        if (config.getBackButtonOff() != null) {
            target = new File(imgDir, "back_button_off.png");
            copyAsset(app, target);
            cacheResource(app, config.getBackButtonOff(), target);

            target = new File(imgDir, "back_button_on.png");
            copyAsset(app, target);
            cacheResource(app, config.getBackButtonOn(), target);
            
            target = new File(imgDir, "back_button_active.png");
            copyAsset(app, target);
            cacheResource(app, config.getBackButtonActive(), target);
        }
        
        if (config.getTitle() != null) {
            target = new File(imgDir, "title.png");
            copyAsset(app, target);
            cacheResource(app, config.getTitle(), target);
        }
        
        if (config.getInfoButton() != null) {
            target = new File(imgDir, "info_button.png");
            copyAsset(app, target);
            cacheResource(app, config.getInfoButton(), target);
        }
        
        // The loop counts from 1, so the first tab's images are button1_off.png and
        // button1_on.png.
        for (int i=1; i<=config.tabs.length; i++) {
            Tab tab = config.getTabs()[i-1];
            target = new File(imgDir, "button"+i+"_off.png");
            copyAsset(app, target);
            downloadIfStale(app, tab.getOffButtonUrl(), tab.getOffButtonDate(), tab.getOffButtonSize(), target);
        
            target = new File(imgDir, "button"+i+"_on.png");
            copyAsset(app, target);
            downloadIfStale(app, tab.getOnButtonUrl(), tab.getOnButtonDate(), tab.getOnButtonSize(), target);
        }
        
    }
    
    private static void cacheResource(WebApp app, Resource resource, File target) throws IOException {
        downloadIfStale(app, resource.getUrl(), resource.getDate(), resource.getSize(), target);
    }
    
    private static void copyAsset(WebApp app, File targetFile) throws IOException {
        
        InputStream in = null;
        FileOutputStream out = null;
        
        // An existing non-empty file is never overwritten by the bundled copy.
        if (!targetFile.exists() || targetFile.length() == 0) {
            
            // Only the file name is used, so every target maps into the flat resources folder of
            // the assets.
            String assetName = "resources/" + targetFile.getName();
            
            try {

                in = app.getAssets().open(assetName);

                if (in != null) {

                    //-- ensure parent directory exists
                    targetFile.getParentFile().mkdirs();

                    out = new FileOutputStream(targetFile);

                    byte buf[]=new byte[4*1024];
                    int len;

                    while((len=in.read(buf))!=-1){
                        out.write(buf, 0, len);
                    }
                }

            } catch (FileNotFoundException e) {
                //-- skip

            } finally {
                // Either stream may still be null here; the catch absorbs that along with any
                // close failure.
                try { in.close(); } catch (Exception e) {}
                try { out.close(); } catch (Exception e) {}
            }
        }
    }
    
    /**
     * A file is stale when it is missing, its size differs from the config, or it is older than
     * updateDate. For example, a configured size of 2048 against a 2000-byte file triggers a
     * refetch. An image with no URL, such as a tab's absent button, is not fetched.
     */
    private static void downloadIfStale(WebApp app, String url, long updateDate, long fileSize, File target) throws IOException {
        if (url != null && (!target.exists() || target.length() != fileSize || target.lastModified() < updateDate)) {
            FileOutputStream out = null;
            try {
                HttpPageLoader loader = new HttpPageLoader(url, app);
                // The download completes before the target is opened, so an exception from the
                // loader leaves the existing file intact.
                loader.loadWithRedirects();
                
                target.getParentFile().mkdirs();
                out = new FileOutputStream(target);
                out.write(loader.body);
            } finally {
                try { out.close(); } catch (Exception ex) {}
            }
        }
    }
}
