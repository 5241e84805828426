/*
 * Fills four ad image views, and sets a click handler on an ad pager, from a cache of images and
 * text files in the app's private files directory, and refreshes that cache from a remote server.
 * onPreExecute runs first on the main thread. It checks connectivity, shows whatever is cached (or
 * built-in defaults) in preload mode, and sets the activity field that every loader needs. When
 * online, doInBackground compares each remote file's Last-Modified time with the cached copy and
 * downloads newer ones, and onPostExecute applies the results to the same views. The methods share
 * the activity, stream and result fields, so this call order matters.
 */
package nl.priravan.kiwi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AdsLoader extends AsyncTask<Void, Void, Void> {

    private InputStream inputStream;
    private FileOutputStream outputStream;
    /**
     * lines is replaced by a new list on each loadLines call, so links and colors end up as
     * separate lists. links is indexed by pager position; colors is indexed by the four image
     * views in order.
     */
    private ArrayList<String> lines, links, colors, defaultLinks, defaultColors;
    private Bitmap ad1Bitmap, ad2Bitmap, ad3Bitmap, ad4Bitmap;
    private ImageView adImage1, adImage2, adImage3, adImage4;
    private ImageViewPager adPager;
    /**
     * Set in onPreExecute and false by default. When true, both doInBackground and onPostExecute
     * do nothing, so the views keep the content shown in preload mode.
     */
    boolean offline;
    /**
     * Null until onPreExecute copies it from activityRef. Every loader and isUnlocked dereferences
     * it, so they only work after that step; with it still null, their catch blocks turn the
     * failure into a null or empty result.
     */
    private Activity activity = null;
    /**
     * Held weakly so a pending task does not keep a finished activity reachable; each UI callback
     * re-reads it and stops if it is gone.
     */
    private final WeakReference<Activity> activityRef;

    public AdsLoader(Activity context)
    {
        activityRef = new WeakReference<>(context);
    }

    // If ad doesn't exist yet or it does and is changed then download new version.
    // If ad doesn't change load (cached) local version unless ad doesn't exist yet. Then load default ad.
    // If force parameter is set to true then directly load local (new) version unless ad doesn't exist yet. Then load default ad.
    @SuppressLint("DefaultLocale")
    private Bitmap loadBitmap(String link, boolean force, int defaultAd)
    {
        // Stays null when any step throws, and the caller passes that straight to setImageBitmap.
        Bitmap theBitmap = null;
        try {
            Uri adUri = Uri.parse(link);
            // The cache key is only the URL's last path segment, e.g. .../kiwi/ad1.png is stored
            // as ad1.png, so two URLs ending in the same name would share one file.
            String filename = adUri.getLastPathSegment();
            File file = new File (activity.getFilesDir(), filename);

            if (!file.exists()){ // file doesn't exist
                if (force) {
                    Log.d("AdsUpdater", "Ad doesn't exist, load default ad");
                    // defaultAd is a drawable resource id, e.g. R.mipmap.ad1 for the first slot.
                    theBitmap = BitmapFactory.decodeResource(activity.getResources(), defaultAd); // load default ad
                }
                else {
                    Log.d("AdsUpdater", "Ad doesn't exist, downloading new version");
                    theBitmap = downloadBitmap(link); // download new ad
                    // The retry runs in preload mode, so it decodes the saved file if one now
                    // exists, and otherwise falls back to the default resource.
                    if (theBitmap == null) theBitmap = loadBitmap(link, true, defaultAd); // or the default ad if it failed
                }
            }
            else // file exists
            {
                if (force) {
                    Log.d("AdsUpdater", "Preload mode, loading local ad");
                    theBitmap =  BitmapFactory.decodeFile(file.getPath()); // load local (new) ad
                }
                else {
                    // Compares the server's Last-Modified with the file's modification time, which
                    // was set when the file was last written by a download.
                    boolean changed = isRemoteNewer(link, file.lastModified()); // check if remote version is newer
                    if (changed) {
                        Log.d("AdsUpdater", "Ad updated, downloading new version");
                        // Unlike the missing-file branch, a null download result is returned as is
                        // here, with no default fallback.
                        theBitmap = downloadBitmap(link); // download new ad
                    }
                    else {
                        Log.d("AdsUpdater", "Ad not updated, using cached version");
                        theBitmap =  BitmapFactory.decodeFile(file.getPath()); // load local ad
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d("AdsUpdater", "Something went wrong with retrieving bitmaps!");
            e.printStackTrace();
        }
        return  theBitmap;
    }

    // Load the lines of a txt file; in preload mode a missing file gives the matching default array
    @SuppressLint("DefaultLocale")
    private ArrayList<String> loadLines(String link, boolean force)
    {
        // Each call allocates a fresh list, so the lists returned earlier are not touched by later
        // calls.
        lines = new ArrayList<>();
        lines.clear();
        try {
            Uri adUri = Uri.parse(link);
            String filename = adUri.getLastPathSegment();
            File file = new File(activity.getFilesDir(), filename);

            if (!file.exists()){ // file doesn't exist
                if (force) {
                    Log.d("AdsUpdater", "Txt doesn't exist, load default txt");
                    // Default content is picked by file name alone; any other name that is missing
                    // in preload mode falls through and returns the empty list.
                    if (filename.equals("links.txt")) // links.txt
                    {
                        defaultLinks = new ArrayList<>();
                        defaultLinks.clear();
                        defaultLinks.add("https://www.facebook.com/ExamplePage");
                        defaultLinks.add("https://api.whatsapp.com/send?phone=15550100000");
                        // The single-space entry leaves the third pager page without a link: the
                        // click handler skips " " and "".
                        defaultLinks.add(" ");
                        defaultLinks.add("https://www.facebook.com/ExamplePage");
                        return defaultLinks;
                    }
                    if (filename.equals("colors.txt")) // colors.txt
                    {
                        defaultColors = new ArrayList<>();
                        defaultColors.clear();
                        defaultColors.add("#FFFFFF");
                        defaultColors.add("#FFFFFF");
                        defaultColors.add("#FFFFFF");
                        defaultColors.add("#FFFFFF");
                        return defaultColors;
                    }
                }
                else {
                    Log.d("AdsUpdater", "Txt doesn't exist, downloading new version");
                    downloadText(link);
                    // Preload mode reads the file just written. If the download failed, the file
                    // is still missing and the defaults above are returned instead.
                    return loadLines(link, true); // read the downloaded txt, or the defaults if it failed
                }
            }
            else // file exists
            {
                if (!force){ // check for new version
                    boolean changed = isRemoteNewer(link, file.lastModified()); // check if remote version is newer
                    if (changed) {
                        Log.d("AdsUpdater", "Txt updated, downloading new version");
                        downloadText(link); // download new txt
                    }
                    else {
                        Log.d("AdsUpdater", "Txt not updated, using cached version");
                    }
                }
                else { // directly load local
                    Log.d("AdsUpdater", "Preload mode, loading local txt");
                }
                // always read lines from local txt
                InputStream is = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);
                try {
                    String line;
                    // Each line becomes one entry, empty lines included. With colors.txt holding
                    // "#FFFFFF" four times, colors gets four entries, one per image view.
                    while ((line = br.readLine()) != null) {
                        lines.add(line);
                    }
                } finally {
                    br.close();
                    is.close();
                }
            }
        }
        catch (Exception e)
        {
            Log.d("AdsUpdater", "Something went wrong with retrieving txt!");
            e.printStackTrace();
        }
        // On an exception, the lines read so far (possibly none) are returned.
        return lines;
    }

    // Download new txt with links or colors
    @SuppressLint("DefaultLocale")
    private void downloadText(String link) {
        try {
            inputStream = new URL(link).openStream();
            InputStreamReader isr = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = br.readLine()) != null) {
                // Every line, including the last, is written back with "\n"; readLine in loadLines
                // strips it again, so the entry count is unchanged.
                sb.append(s).append("\n");
            }
            br.close();
            String text = sb.toString();

            Uri uri = Uri.parse(link); // save the file
            String filename = uri.getLastPathSegment();
            // MODE_PRIVATE replaces any existing file, which also moves its modification time to
            // now for the next isRemoteNewer check.
            outputStream = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream.write(text.getBytes());
            outputStream.close();
        } catch (Exception e) {
            Log.d("AdsUpdater", "Something went wrong with retrieving txt!");
            e.printStackTrace();
        }
    }

    // Click on ad only is allowed when not on keyguard
    private boolean isUnlocked() {
        boolean unlocked = false;
        try {
            Context appContext = activity.getApplicationContext();
            KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
            // While the keyguard is up, a dismiss-only dialog is shown and false is returned, so
            // the ad click opens nothing.
            if (keyguardManager.inKeyguardRestrictedInputMode()) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                        activity);
                builder.setMessage(R.string.unlock_msg);
                builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
                builder.create().show();
            }
            else {
                unlocked = true;
            }
        }
        catch (Exception e)
        {
            Log.d("AdsUpdater", "Something went wrong!");
            e.printStackTrace();
        }
        return unlocked;
    }

    // Check if remote file is newer than local file
    @SuppressLint("DefaultLocale")
    private boolean isRemoteNewer(String link, long localTimeStamp) {
        // This setter is static and affects every later HttpURLConnection in the process, not just
        // this one.
        HttpURLConnection.setFollowRedirects(false);
        // Starts true so that a failed HEAD request leads the caller to download again rather than
        // trust the cache.
        boolean isNewer = true;
        try {
            URL url = new URL(link);
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("HEAD");
            // Returns 0 when the server sends no Last-Modified header, so the comparison is false
            // and the cached copy is kept.
            long remoteTimeStamp = huc.getLastModified();
            if (remoteTimeStamp > localTimeStamp)
                isNewer = true;
            else
                isNewer = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isNewer;
    }

    // Download bitmap from server
    @SuppressLint("DefaultLocale")
    private Bitmap downloadBitmap(String link) {
        Bitmap downloadedBitmap = null;

        try {
            inputStream = new URL(link).openStream();
            downloadedBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            Uri uri = Uri.parse(link); // save the file
            String filename = uri.getLastPathSegment();
            File file = new File(activity.getFilesDir(), filename);
            outputStream = new FileOutputStream(file);
            // The decoded image is re-encoded as PNG rather than copied byte for byte. PNG is
            // lossless, so the quality value has no effect.
            downloadedBitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
            outputStream.close();
        } catch (Exception e) {
            Log.d("AdsUpdater", "Something went wrong with downloading bitmaps!");
            e.printStackTrace();
        }

        return downloadedBitmap;
    }

    // Load ads in this background thread
    @Override
    protected Void doInBackground(Void... voids) {
        // Runs off the main thread with force=false, so each file may cost a HEAD request and a
        // download. The fields it sets are read later in onPostExecute.
        if (!offline) {
            try {
                ad1Bitmap = loadBitmap("http://adserver.example/kiwi/ad1.png", false, R.mipmap.ad1);
                ad2Bitmap = loadBitmap("http://adserver.example/kiwi/ad2.png", false, R.mipmap.ad2);
                ad3Bitmap = loadBitmap("http://adserver.example/kiwi/ad3.png", false, R.mipmap.ad3);
                ad4Bitmap = loadBitmap("http://adserver.example/kiwi/ad4.png", false, R.mipmap.ad4);
                links = loadLines("http://adserver.example/kiwi/links.txt", false);
                colors = loadLines("http://adserver.example/kiwi/colors.txt", false);
            } catch (Exception e) {
                Log.d("AdsUpdater", "Something went wrong!");
            }
        }
        return null;
    }

    // Set all views on main thread
    @Override
    protected void onPostExecute(Void v) {
        if (!offline) {
            try {
                // The activity may have finished while the background work ran, so it is fetched
                // again before touching views.
                activity = activityRef.get();
                if (activity == null || activity.isFinishing() || activity.isDestroyed())
                    return;

                // A non-empty list must have at least four entries, each valid for
                // Color.parseColor. Otherwise the exception skips all remaining steps, including
                // setting the bitmaps.
                if (colors.size() != 0) {
                    adImage1.setBackgroundColor(android.graphics.Color.parseColor(colors.get(0)));
                    adImage2.setBackgroundColor(android.graphics.Color.parseColor(colors.get(1)));
                    adImage3.setBackgroundColor(android.graphics.Color.parseColor(colors.get(2)));
                    adImage4.setBackgroundColor(android.graphics.Color.parseColor(colors.get(3)));
                }
                adImage1.setImageBitmap(ad1Bitmap);
                adImage2.setImageBitmap(ad2Bitmap);
                adImage3.setImageBitmap(ad3Bitmap);
                adImage4.setImageBitmap(ad4Bitmap);

                if (links.size() != 0) {
                    // Replaces the listener set in onPreExecute. Both listeners read the links
                    // field at click time, so they act the same.
                    adPager.setOnViewPagerClickListener(new ImageViewPager.OnPageClickListener() {
                        @Override
                        public void onPageClick(ViewPager view) {
                            try {
                                int pagerPosition = adPager.getCurrentItem();
                                // The pager position indexes links directly; a position past the
                                // end throws and is only logged.
                                if (links.get(pagerPosition) != null) {
                                    if (!links.get(pagerPosition).equals(" ") && !links.get(pagerPosition).equals("")) {
                                        if (isUnlocked()) {
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(pagerPosition)));
                                            activity.startActivity(browserIntent);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.d("AdsUpdater", "Something went wrong!");
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.d("AdsUpdater", "Something went wrong!");
                e.printStackTrace();
            }
        }
    }

    // Initialize offline variable and show the local ads on main thread
    @Override
    protected void onPreExecute() {
        try {
            // The weak reference is resolved here first; without this assignment every loader
            // below would fail on a null activity.
            activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed())
                return;
            adPager = activity.findViewById(R.id.ad_viewpager);
            Context appContext = activity.getApplicationContext();
            ConnectivityManager conMgr =  (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            // No active network, or one not connected, counts as offline. This decides whether the
            // background refresh runs at all.
            if (netInfo == null || !netInfo.isConnected()) {
                offline = true;
            } else {
                offline = false;
            }

            // With force=true no network is used: cached files are decoded, or default resources
            // and default text are used when nothing is cached yet.
            ad1Bitmap = loadBitmap("http://adserver.example/kiwi/ad1.png", true, R.mipmap.ad1);
            ad2Bitmap = loadBitmap("http://adserver.example/kiwi/ad2.png", true, R.mipmap.ad2);
            ad3Bitmap = loadBitmap("http://adserver.example/kiwi/ad3.png", true, R.mipmap.ad3);
            ad4Bitmap = loadBitmap("http://adserver.example/kiwi/ad4.png", true, R.mipmap.ad4);
            links = loadLines("http://adserver.example/kiwi/links.txt", true);
            colors = loadLines("http://adserver.example/kiwi/colors.txt", true);

            adImage1 = activity.findViewById(R.id.img1);
            adImage2 = activity.findViewById(R.id.img2);
            adImage3 = activity.findViewById(R.id.img3);
            adImage4 = activity.findViewById(R.id.img4);

            // Colors are set before images, and the views are looked up after loading, because the
            // loaders only need the activity, not the views.
            if (colors.size() != 0) {
                adImage1.setBackgroundColor(android.graphics.Color.parseColor(colors.get(0)));
                adImage2.setBackgroundColor(android.graphics.Color.parseColor(colors.get(1)));
                adImage3.setBackgroundColor(android.graphics.Color.parseColor(colors.get(2)));
                adImage4.setBackgroundColor(android.graphics.Color.parseColor(colors.get(3)));
            }
            adImage1.setImageBitmap(ad1Bitmap);
            adImage2.setImageBitmap(ad2Bitmap);
            adImage3.setImageBitmap(ad3Bitmap);
            adImage4.setImageBitmap(ad4Bitmap);

            if (links.size() != 0) {
                adPager.setOnViewPagerClickListener(new ImageViewPager.OnPageClickListener() {
                    @Override
                    public void onPageClick(ViewPager view) {
                        try {
                            int pagerPosition = adPager.getCurrentItem();
                            if (links.get(pagerPosition)!= null){
                                if (!links.get(pagerPosition).equals(" ") && !links.get(pagerPosition).equals("")) {
                                    if (isUnlocked()) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.get(pagerPosition)));
                                        activity.startActivity(browserIntent);
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {

                            Log.d("AdsUpdater", "Something went wrong!");
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception e)
        {
            Log.d("AdsUpdater", "Something went wrong!");
        }
    }
}
