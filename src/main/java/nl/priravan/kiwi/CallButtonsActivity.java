/*
 * Runs the main screen: a drawer-based list of call buttons held in the shared Kiwi.buttons list,
 * an image slideshow, toolbar actions, and a two-part guided tutorial. The button list is saved to
 * and loaded from a private file as JSON wrapped in a serialized String. While firstTutorial or
 * secondTutorial is non-null, a tutorial is treated as running: the list holds demo entries,
 * saving on pause is skipped, and the add button follows the tutorial path. Placing a call or
 * asking for the phone permission goes through EasyPermissions, whose callbacks reach the two
 * @AfterPermissionGranted methods by request code. Most actions first check that the keyguard is
 * not active.
 */
package nl.priravan.kiwi;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class CallButtonsActivity extends LocaleActivity implements View.OnClickListener, PhoneCardAdapter.PermissionRequester {

    // Constants
    private final static int RC_CALL_BTN_START    = 121;
    private final static int RC_CALL_BTN_PRESSED  = 123;
    // Variables
    private b.a.a_2 firstTutorial;
    /**
     * secondTutorial, like firstTutorial above it, is used as a running flag: it is non-null only
     * between its creation in startTutorialSequence and finishTutorial, and the delayed swaps
     * check it before changing the list.
     */
    private b.a.a_2 secondTutorial;
    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;
    private File cardListFile;
    private RecyclerView recyclerView;
    private PhoneCardAdapter adapter;
    private ImageViewPager adViewPager;
    // SlideShow timer variables
    final Handler handler = new Handler();
    /**
     * The single element holds the next slideshow page index; it is shared across runs of
     * slideshowRunnable on the main thread.
     */
    final int[] slideCounter = {0};

    /**
     * Shows pages 0 to 3 with animation, then jumps back to page 0 without animation. Trace: runs
     * with counter 0, 1, 2, 3 show those pages and leave 4; the next run resets to 0, shows page 0
     * unanimated and leaves 1. The runnable re-posts itself every 3500 ms until onPause clears the
     * handler.
     */
    final Runnable slideshowRunnable = new Runnable() {
        public void run() {
            if (slideCounter[0] == 4) {
                slideCounter[0] = 0;
                adViewPager.setCurrentItem(slideCounter[0]++, false);
            } else {
                adViewPager.setCurrentItem(slideCounter[0]++, true);
            }
            handler.postDelayed(this, 3500);
        }
    };

    /**
     * The real list is saved before being replaced by a single demo button; finishTutorial reloads
     * it from the file, and onPause skips saving while firstTutorial is set, so the demo list
     * never overwrites the saved one.
     */
    private void startTutorial(final View navbtn, final View addbtn) {
        saveCardList();
        Kiwi.buttons.clear();
        Kiwi.buttons.add(new ButtonData(getString(R.string.tutorial_firstButtonText)));
        adapter.notifyDataSetChanged();

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(600);
        fadeIn.setFillAfter(true);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(600);
        fadeOut.setFillAfter(true);

        // First step, anchored on the toolbar navigation view; both click listeners open the
        // drawer, and the drawer toggle's onDrawerOpened then calls firstTutorial.a().
        final b.a.a_2 fTutorial1 = b.a.a_2.a(this)
                .a(new b.a.g()
                        .a(getString(R.string.welcome_title))
                        .b(getString(R.string.tutorial_guide1Text))
                        .a(Color.parseColor("#4e812d"))
                        .a(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                                if (!drawer.isDrawerOpen(GravityCompat.START)) {
                                    drawer.openDrawer(GravityCompat.START);
                                }
                            }
                        })
                ).a(new b.a.c()
                        .a(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                                if (!drawer.isDrawerOpen(GravityCompat.START)) {
                                    drawer.openDrawer(GravityCompat.START);
                                }
                            }
                        })
                ).b(navbtn);

        // Second step, anchored on the add button; clicks are forwarded to addbtn.performClick(),
        // which reaches onClick with firstTutorial still set and takes the tutorial branch there.
        final b.a.a_2 fTutorial2 = b.a.a_2.a(this)
                .a(new b.a.g()
                        .a(getString(R.string.tutorial_guide2Title))
                        .b(getString(R.string.tutorial_guide2Text))
                        .a(Color.parseColor("#4e812d"))
                        .a(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addbtn.performClick();
                            }
                        })
                ).a(new b.a.c()
                        .a(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                addbtn.performClick();
                            }
                        })
                .a(b.a.c.a_2.Rectangle)
                ).b(addbtn);

        // Combines both steps in order with 600 ms fade-in and fade-out animations; its click
        // listener null-checks firstTutorial because the field is only assigned at the end of this
        // method.
        final b.a.f fTutorial = new b.a.f.b_2()
                .a(fTutorial1, fTutorial2)
                .a(new b.a.c()
                        .a(fadeIn)
                        .b(fadeOut)
                        .a(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (firstTutorial != null) {
                                    firstTutorial.a();
                                }
                            }
                        })
                )
                .a((b.a.d) null)
                .a(b.a.f.a_2.OverlayListener)
                .a();

        // From here until finishTutorial or the skip path clears it, this field marks the first
        // tutorial as running.
        firstTutorial = b.a.a_2.a(this).a(fTutorial);
    }

    /**
     * Step one of the swipe hints. The four views inside getChildAt(1) are rewired so any click
     * moves to the next step, and the previous overlay is closed first. After one second
     * swipeLayout.a() is called with the right drag edge.
     */
    private void showFirstSwipeHint(final SwipeLayout swipeLayout) {
        // Each hint step starts by calling swipeLayout.i() and calling a() on any current
        // secondTutorial before rewiring the card for the next step.
        swipeLayout.i();

        if (secondTutorial != null) {
            secondTutorial.a();
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecondSwipeHint(swipeLayout);
            }
        };

        // Requires at least two attached children in the layout manager; getChildAt returns null
        // otherwise and the lookup would throw. Index 1 is a position among attached views, not an
        // adapter position.
        final View bottomView = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_bottom_view_left);
        final View settingsBtn = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_right_bottom_settingsbutton);
        final View deleteBtn = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_right_bottom_deletebutton);
        final View surfaceView = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_surface_view);

        // All four views get the same listener so a click anywhere on the card advances to the
        // second step, replacing whatever listeners the adapter bound.
        bottomView.setOnClickListener(listener);
        settingsBtn.setOnClickListener(listener);
        deleteBtn.setOnClickListener(listener);
        surfaceView.setOnClickListener(listener);

        Handler mHandler = new Handler();
        // Delayed by one second on a new Handler; onPause only clears the handler field, so this
        // post is not cancelled there.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                swipeLayout.a(SwipeLayout.DragEdge.Right);
            }
        }, 1000);
    }

    /**
     * Finds the toolbar's navigation view, which has no public getter, by searching for its
     * content description. Returns null if nothing matches.
     */
    private static View findNavigationButton(Toolbar toolbar) {
        // Reuses an existing description as the search key; otherwise a temporary one is set so
        // the view can be matched at all.
        boolean hasContentDescription = !TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        CharSequence navDesc = hasContentDescription ? toolbar.getNavigationContentDescription() : "navigationIcon";

        // Set the ContentDescription so findViewsWithText can find it
        toolbar.setNavigationContentDescription(navDesc);

        ArrayList<View> outViews = new ArrayList<>();
        // Returns the first match only; if another view in the toolbar has the same description,
        // whichever comes first is used.
        toolbar.findViewsWithText(outViews, navDesc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View result = outViews.size() > 0 ? outViews.get(0) : null;

        // Restore the ContentDescription
        if (!hasContentDescription) {
            // Only the temporary description is removed; an existing one was set back to its own
            // value and stays.
            toolbar.setNavigationContentDescription(null);
        }

        return result;
    }

    /**
     * Step two. After one second entries 0 and 1 of Kiwi.buttons are swapped, and the adapter is
     * told of the move, unless the tutorial has ended meanwhile.
     */
    private void showSecondSwipeHint(final SwipeLayout swipeLayout) {
        swipeLayout.i();

        if (secondTutorial != null) {
            secondTutorial.a();
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showThirdSwipeHint(swipeLayout);
            }
        };

        // Same precondition as the first step: the layout manager needs a child at index 1.
        final View bottomView = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_bottom_view_left);
        final View settingsBtn = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_right_bottom_settingsbutton);
        final View deleteBtn = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_right_bottom_deletebutton);
        final View surfaceView = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_surface_view);

        // Rewires the same card so the next click moves to the third step.
        bottomView.setOnClickListener(listener);
        settingsBtn.setOnClickListener(listener);
        deleteBtn.setOnClickListener(listener);
        surfaceView.setOnClickListener(listener);

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // finishTutorial nulls secondTutorial; if it ran during the one-second delay, this
                // returns so the reloaded list is not reordered.
                if (secondTutorial == null) return;
                // Example: with [A, B, C] the list becomes [B, A, C], and onItemMove(0, 1) lets
                // the adapter show the move.
                Collections.swap(Kiwi.buttons, 0, 1);
                adapter.onItemMove(0, 1);
            }
        }, 1000);
    }

    /**
     * Step three swaps entries 0 and 1 back after 500 ms, unless the tutorial has ended meanwhile.
     * Together with step two this leaves the list in its starting order.
     */
    private void showThirdSwipeHint(final SwipeLayout swipeLayout) {
        swipeLayout.i();

        if (secondTutorial != null) {
            secondTutorial.a();
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The last click of the card sequence ends the tutorial.
                finishTutorial(swipeLayout);
            }
        };

        final View bottomView = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_bottom_view_left);
        final View settingsBtn = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_right_bottom_settingsbutton);
        final View deleteBtn = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_right_bottom_deletebutton);
        final View surfaceView = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_surface_view);

        bottomView.setOnClickListener(listener);
        settingsBtn.setOnClickListener(listener);
        deleteBtn.setOnClickListener(listener);
        surfaceView.setOnClickListener(listener);

        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                // Same guard as step two; without it a late swap could reorder the list restored
                // by finishTutorial.
                if (secondTutorial == null) return;
                // Swaps back: [B, A, C] returns to [A, B, C].
                Collections.swap(Kiwi.buttons, 0, 1);
                adapter.onItemMove(0, 1);
            }
        }, 500);
    }

    /**
     * Ends the second tutorial part: restores the saved list, marks the tutorial done in
     * preferences and in the content provider, and asks for the phone permission if it is missing.
     */
    private void finishTutorial(SwipeLayout swipeLayout) {
        swipeLayout.i();

        if (secondTutorial != null) {
            secondTutorial.a();
        }

        // Replaces the demo entries with the list saved by startTutorial; if the file is missing,
        // loadCardList writes the current list instead.
        loadCardList();

        // An empty saved list is replaced with two empty buttons so the screen is never left
        // without cards.
        if (Kiwi.buttons.size() < 1) {
            Kiwi.buttons.clear();
            // Fall back to two empty buttons
            Kiwi.buttons.add(new ButtonData());
            Kiwi.buttons.add(new ButtonData());
            adapter.notifyDataSetChanged();
        }

        // Clearing both fields re-enables saving in onPause and the normal add-button path.
        firstTutorial = null;
        secondTutorial = null;

        // Sets flag to 1 in the provider row whose name is notificationEnabled; no other row is
        // touched.
        ContentValues values = new ContentValues();
        values.put("name", "notificationEnabled");
        values.put("flag", 1);
        String where = "name = 'notificationEnabled'";
        getContentResolver().update(KiwiContentProvider.contentUri, values, where, null);

        Toast.makeText(this, R.string.tutorial_completed, Toast.LENGTH_LONG).show();
        // tutorialDone true makes each later onCreate call requestPhoneStartPermission.
        preferences.edit().putBoolean("tutorialEnd", false).apply();
        preferences.edit().putBoolean("tutorialDone", true).apply();

        // The dialog is shown first, and the permission request runs only after the user taps OK.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.permission_phone);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestPhoneStartPermission();
                }
            });
            alert.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup depends on the firstlaunch preference: on the first launch only LicenseActivity is
        // started and nothing else is set up.
        super.onCreate(savedInstanceState);

        // Check if we're already set up
        preferences = getSharedPreferences("kiwisettings", MODE_PRIVATE);
        if (preferences.getBoolean("firstlaunch", true)) {
            Intent newIntent = new Intent(CallButtonsActivity.this, LicenseActivity.class);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
            // finish() does not return from onCreate; here the else branch holds all remaining
            // setup, so none of it runs.
            finish();
        } else {
            // An optional link extra is opened in a browsable handler; finish() here does not end
            // onCreate, so the rest of the setup still runs for this instance.
            if (getIntent().getExtras() != null) {
                try {
                    String link = getIntent().getExtras().getString("link");
                    if (link != null && !link.isEmpty()) {
                        Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        linkIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing component and selector leaves resolution to the VIEW action,
                        // the URI and the browsable category alone.
                        linkIntent.setComponent(null);
                        linkIntent.setSelector(null);
                        linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(linkIntent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The window may appear above the keyguard; the keyguard checks in onClick and the
            // permission methods stop actions while the device is locked.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            setContentView(R.layout.activity_call_buttons);
            setTitle(R.string.app_name);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setIcon(R.mipmap.actionbar_icon);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle links the drawer to the toolbar icon; its onDrawerOpened override also
            // advances the first tutorial when it is running.
            final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);

                    if (firstTutorial != null) {
                        firstTutorial.a();
                    }
                }
            };
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NotificationUpdateTask notificationTask = new NotificationUpdateTask();
            notificationTask.execute();

            // Initialize Firebase analytics
            analytics = FirebaseAnalytics.getInstance(this);
            // Sessions count after 5000 ms of activity and time out after 600000 ms, which is ten
            // minutes.
            analytics.setMinimumSessionDuration(5000);
            analytics.setSessionTimeoutDuration(600000);

            // Set up Recyclerview and CardView handling
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
            // The list file sits in the app's private files directory; it must be set before the
            // first loadCardList call.
            cardListFile = new File(getFilesDir(), "PhoneCardList.srl");
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new SpacingDecoration(20));
            // The adapter must exist before loadCardList, which calls notifyDataSetChanged on it.
            adapter = new PhoneCardAdapter(this);
            recyclerView.setAdapter(adapter);

            // The callback gets the adapter so drag and swipe gestures on the list can be reported
            // to it.
            SwipeDragCallback swipeDragCallback = new SwipeDragCallback(adapter);
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeDragCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            // Kiwi.buttons is filled from the file here; on a fresh install, when the file is
            // missing, the current list is written instead.
            loadCardList(); // Initial ButtonList load

            adViewPager = (ImageViewPager) findViewById(R.id.ad_viewpager);
            adViewPager.setPageTransformer(true, new com.ToxicBakery.viewpager.transforms.DepthPageTransformer());
            adViewPager.setScrollDuration(500);

            // Asynchronous loading of ad's
            AdsLoader adsTask = new AdsLoader(CallButtonsActivity.this);
            adsTask.execute();

            // Set the listeners
            final View addbtn = findViewById(R.id.nav_addbutton);
            addbtn.setOnClickListener(this);
            findViewById(R.id.nav_appsettings).setOnClickListener(this);
            findViewById(R.id.nav_manual).setOnClickListener(this);
            findViewById(R.id.nav_contact).setOnClickListener(this);

            // May be null if no toolbar view matches; it is passed to startTutorial as the anchor
            // of the first step.
            final View navbtn = findNavigationButton(toolbar);

            // Start the tutorial sequence?
            if (preferences.getBoolean("tutorialStart", true)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.welcome_title);
                alert.setMessage(R.string.welcome_text);
                // Not cancelable, so the dialog closes only through Yes or No.
                alert.setCancelable(false);

                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Yes clears tutorialDone so the tutorialDone check below skips the
                        // permission request on later starts until the tutorial finishes.
                        preferences.edit().putBoolean("tutorialDone", false).apply();
                        startTutorial(navbtn, addbtn);
                    }
                });

                alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        firstTutorial = null;
                        secondTutorial = null;

                        // The skip path seeds two empty buttons, like the fallback in
                        // finishTutorial, and marks the tutorial done.
                        Kiwi.buttons.clear();
                        // The user skipped the tutorial, so add the initial buttons
                        Kiwi.buttons.add(new ButtonData());
                        Kiwi.buttons.add(new ButtonData());
                        adapter.notifyDataSetChanged();

                        requestPhoneStartPermission();
                        preferences.edit().putBoolean("tutorialDone", true).apply();
                    }
                });
                preferences.edit().putBoolean("tutorialStart", false).apply();
                alert.create().show();
            }

            // Every time this activity gets started we check if we have the permission
            if (preferences.getBoolean("tutorialDone", false)) {
                // This reads tutorialDone at creation time; on the welcome launch it is still
                // false, since the dialog buttons set it later.
                firstTutorial = null;
                secondTutorial = null;
                requestPhoneStartPermission();
            }
        }
    }

    /**
     * Shows a dialog and returns false while the keyguard restricts input; returns true otherwise.
     */
    private boolean isDeviceUnlocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if( km.inKeyguardRestrictedInputMode() ) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.unlock_msg);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same check as isDeviceUnlocked but with the permission-specific message; used before
     * permission requests.
     */
    private boolean isDeviceUnlockedForPermission() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if( km.inKeyguardRestrictedInputMode() ) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(R.string.unlock_msg_perm);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.create().show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the file as one serialized String, parses it as JSON into ButtonData entries, and
     * replaces Kiwi.buttons with them.
     */
    private void loadCardList() {
        try {
            // A missing file throws FileNotFoundException here and is handled by the first catch
            // below.
            FileInputStream fis = new FileInputStream(cardListFile);
            String input;
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // The cast to String matches saveCardList, which writes the JSON as one String
                // object.
                input = (String) ois.readObject();
                ois.close();
            } finally {
                fis.close();
            }

            // Json de-serialization
            Gson gson = new Gson();
            // The TypeToken keeps the generic element type, so Gson builds ButtonData objects
            // rather than plain maps.
            Type type = new TypeToken<ArrayList<ButtonData>>(){}.getType();
            ArrayList<ButtonData> buttonlist = gson.fromJson(input, type);

            // The list is cleared only after reading and parsing succeed; a read error leaves the
            // current contents in place.
            Kiwi.buttons.clear();
            Kiwi.buttons.addAll(buttonlist);
            adapter.notifyDataSetChanged();
        } catch (FileNotFoundException e) {
            // Creates the file from whatever Kiwi.buttons currently holds, so the next load finds
            // it.
            saveCardList();
        }  catch (Exception e) {
            // Other failures, such as a corrupt file or a class mismatch, are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Writes Kiwi.buttons in the format loadCardList expects: JSON text wrapped as one serialized
     * String. Changing one side means changing the other.
     */
    private void saveCardList() {
        try {
            // Json serialization
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<ButtonData>>(){}.getType();
            String json = gson.toJson(Kiwi.buttons, type);

            // Opening the stream replaces any earlier contents of the file.
            FileOutputStream fos = new FileOutputStream(cardListFile);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(json);
                oos.close();
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            // Write failures are printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only a closed drawer lets the activity handle back.
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions matches the request code and, on a grant, reruns the method annotated
        // with that code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Handles the drawer items; every branch falls through to closing the drawer at the end.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.nav_addbutton) {
            // During the first tutorial the add button skips the keyguard check, calls
            // firstTutorial.a(), adds the second demo button and opens its settings screen.
            if (firstTutorial != null) {
                firstTutorial.a();
                // Sets tutorialButtonSettings to true before opening ButtonSettingsActivity in
                // tutorial mode.
                preferences.edit().putBoolean("tutorialButtonSettings", true).apply();
                Kiwi.buttons.add(new ButtonData(getString(R.string.tutorial_secondButtonText)));
                adapter.notifyDataSetChanged();
                // The new entry is last, so its index is size - 1: with one demo button already
                // present, pos is 1.
                int pos = Kiwi.buttons.size()-1;
                Intent newIntent = new Intent(CallButtonsActivity.this, ButtonSettingsActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("buttonPos", pos);
                startActivity(newIntent);
            } else if (isDeviceUnlocked()) {
                // Inflate a new button and start the edit screen
                Kiwi.buttons.add(new ButtonData());
                // The settings screen gets the index of the new empty button through buttonPos.
                adapter.notifyDataSetChanged();
                int pos = Kiwi.buttons.size()-1;
                Intent newIntent = new Intent(CallButtonsActivity.this, ButtonSettingsActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.putExtra("buttonPos", pos);
                startActivity(newIntent);
            }
        } else if (id == R.id.nav_manual) {
            if (isDeviceUnlocked()) {
                // Reset preferences
                SharedPreferences.Editor editor = preferences.edit();
                // Clears tutorialReturn, tutorialEnd and tutorialDone so an earlier run's flags
                // cannot start the second part or a permission request too early.
                editor.putBoolean("tutorialReturn", false);
                editor.putBoolean("tutorialEnd", false);
                editor.putBoolean("tutorialDone", false);
                editor.apply();

                View addbtn = findViewById(R.id.nav_addbutton);
                Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                View navbtn = findNavigationButton(toolbar);
                // startTutorial saves the current list before swapping in demo data.
                startTutorial(navbtn, addbtn);
            }
        } else if (id == R.id.nav_appsettings) {
            if (isDeviceUnlocked()) {
                Intent newIntent = new Intent(CallButtonsActivity.this, AppSettingsActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(newIntent);
            }
        } else if (id == R.id.nav_contact) {
            if (isDeviceUnlocked()) {
                Intent myIntent = new Intent(Intent.ACTION_SENDTO);
                myIntent.setData(Uri.parse("mailto:" + getString(R.string.email_address)));
                myIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);
            }
        }

        // Runs for every click, including clicks blocked by the keyguard check.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_call_buttons_toolbar, menu);

        // Add custom action-like button to the toolbar
        MenuItem myitem = menu.findItem(R.id.custom_btn_like);
        // Custom action views get their own click listeners because they do not go through
        // onOptionsItemSelected.
        myitem.setActionView(R.layout.layout_custom_btn_like);
        myitem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Opens the page in an installed, enabled app for the app-link URI; a disabled
                // app, a missing package or any other exception opens the web page instead.
                if (isDeviceUnlocked()) {
                    try {
                        // First check if the application is even installed
                        ApplicationInfo pkgAppsInfo = getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                        // If the app is installed and enabled we can use its features
                        if (pkgAppsInfo.enabled) {
                            // The page ID or user ID, not the page name
                            Uri uri = Uri.parse("fb://page/YOUR_PAGE_ID?referrer=app_link");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                        else
                        {
                            // Otherwise open the url
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SamplePage/"));
                            startActivity(intent);
                        }
                    }
                    catch (Exception e) {
                        // If any errors are catched like the app is not installed, try to open the url
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/SamplePage/"));
                        // getApplicationInfo throws NameNotFoundException when the package is
                        // absent, which lands here.
                        startActivity(intent);
                    }
                }
            }
        });

        // Add custom action-like button to the toolbar
        myitem = menu.findItem(R.id.custom_btn_share);
        myitem.setActionView(R.layout.layout_custom_btn_share);
        myitem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (isDeviceUnlocked()) {
                    // Shares a plain-text message through the system chooser, with the app name as
                    // subject.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    String txt = getString(R.string.share_text);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_chooser_msg)));
                }
            }
        });
        return true;
    }

    /**
     * Saves the list only when no tutorial is running, so demo entries never reach the file.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (firstTutorial == null && secondTutorial == null) {
            saveCardList();
        }

        // The null token removes every pending post on this handler, which stops the slideshow
        // until onResume posts it again.
        handler.removeCallbacksAndMessages(null);
    }

    // Calls the number of the selected button once the phone permission is granted
    @Override
    @AfterPermissionGranted(RC_CALL_BTN_PRESSED)
    public void requestPhonePermission() {
        // Called through PhoneCardAdapter.PermissionRequester; places a call to the button at
        // Kiwi.buttonIndex, or requests the permission first. After a grant, EasyPermissions
        // reruns it with code 123, so the call is made then.
        String[] perms = { Manifest.permission.CALL_PHONE };

        if (EasyPermissions.hasPermissions(this, perms)) {
            // Kiwi.buttonIndex must be a valid index into Kiwi.buttons when this runs.
            String call_number = Kiwi.buttons.get(Kiwi.buttonIndex).getPhoneNumber();

            // An empty number shows the setup message instead of calling.
            if (call_number.length() < 1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(R.string.setup_msg);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.create().show();
            } else {
                // ACTION_CALL dials at once without a confirm step, which needs the CALL_PHONE
                // permission checked above; the activity then finishes.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + call_number));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                finish();
            }
        } else {
            if (isDeviceUnlockedForPermission()) {
                // No request is made while the device is locked; the dialog asks the user to
                // unlock first.
                EasyPermissions.requestPermissions(this, getString(R.string.permission_phone), RC_CALL_BTN_PRESSED, perms);
            }
        }
    }

    /**
     * Only asks for CALL_PHONE; when it is already granted, including the rerun after a grant, it
     * does nothing.
     */
    @AfterPermissionGranted(RC_CALL_BTN_START)
    public void requestPhoneStartPermission() {
        String[] perms = { Manifest.permission.CALL_PHONE };

        if (!EasyPermissions.hasPermissions(this, perms)) {
            if (isDeviceUnlockedForPermission()) {
                EasyPermissions.requestPermissions(this, getString(R.string.permission_phone), RC_CALL_BTN_START, perms);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the list, since Kiwi.buttons may have changed while another screen was in
        // front.
        adapter.notifyDataSetChanged();

        // Start the slideshow after a short delay
        handler.postDelayed(slideshowRunnable, 1500);

        // When tutorialReturn is set, the second tutorial part starts; tutorialReturn is cleared
        // first so the next resume does not start it again.
        if (preferences.getBoolean("tutorialReturn", false)) {
            preferences.edit().putBoolean("tutorialEnd", true).apply();
            preferences.edit().putBoolean("tutorialReturn", false).apply();
            startTutorialSequence();
        }
    }

    /**
     * Second tutorial part: four steps anchored on the children returned by getChildAt(1) and
     * getChildAt(0) of the layout manager.
     */
    private void startTutorialSequence() {
        // Same 600 ms fade pair as the first tutorial part, for the step transitions.
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(600);
        fadeIn.setFillAfter(true);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(600);
        fadeOut.setFillAfter(true);

        // Posting waits until the RecyclerView has handled pending work, so the children read
        // below are attached.
        recyclerView.post(new Runnable()
        {
            @Override
            public void run() {
                // Needs at least two attached children; the child at index 1 must be a SwipeLayout
                // for this cast.
                final SwipeLayout swipeLayout = (SwipeLayout) recyclerView.getLayoutManager().getChildAt(1);

                final View.OnClickListener listener1 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFirstSwipeHint(swipeLayout);
                    }
                };

                final View.OnClickListener listener2 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSecondSwipeHint(swipeLayout);
                    }
                };

                final View.OnClickListener listener3 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showThirdSwipeHint(swipeLayout);
                    }
                };

                final View.OnClickListener listener4 = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishTutorial(swipeLayout);
                    }
                };

                // The same card anchors steps one to three.
                final View anchor = recyclerView.getLayoutManager().getChildAt(1);
                final View bottomView = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_bottom_view_left);
                final View settingsBtn = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_right_bottom_settingsbutton);
                final View deleteBtn = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_right_bottom_deletebutton);
                final View surfaceView = recyclerView.getLayoutManager().getChildAt(1).findViewById(R.id.phonecard_surface_view);

                // Until the first step runs, any click on the card goes to showFirstSwipeHint;
                // each later step rewires the card for the one after it.
                bottomView.setOnClickListener(listener1);
                settingsBtn.setOnClickListener(listener1);
                deleteBtn.setOnClickListener(listener1);
                surfaceView.setOnClickListener(listener1);

                // Each of the four steps takes the matching listener for both of its click
                // handlers, so a click either on the card or through the step advances the chain.
                final b.a.a_2 fTutorial1 = b.a.a_2.a(CallButtonsActivity.this)
                        .a(new b.a.g()
                                .a(getString(R.string.tutorial_guide4Title))
                                .b(getString(R.string.tutorial_guide4Text))
                                .a(Color.parseColor("#4e812d"))
                                .a(listener1)
                        ).a(new b.a.c()
                                .a(listener1)
                                .a(b.a.c.a_2.Rectangle)
                        )
                        .b(anchor);

                final b.a.a_2 fTutorial2 = b.a.a_2.a(CallButtonsActivity.this)
                        .a(new b.a.g()
                                .a(getString(R.string.tutorial_guide5Title))
                                .b(getString(R.string.tutorial_guide5Text))
                                .a(Color.parseColor("#4e812d"))
                                .a(listener2)
                        ).a(new b.a.c()
                                .a(listener2)
                        .a(b.a.c.a_2.Rectangle)
                        )
                        .b(anchor);

                final b.a.a_2 fTutorial3 = b.a.a_2.a(CallButtonsActivity.this)
                        .a(new b.a.g()
                                .a(getString(R.string.tutorial_guide6Title))
                                .b(getString(R.string.tutorial_guide6Text))
                                .a(Color.parseColor("#4e812d"))
                                .a(listener3)
                        ).a(new b.a.c()
                                .a(listener3)
                        .a(b.a.c.a_2.Rectangle)
                        )
                        .b(anchor);

                // The last step uses an inflated custom view and is anchored on the first child,
                // not the second.
                final b.a.a_2 fTutorial4 = b.a.a_2.a(CallButtonsActivity.this)
                        .a(new b.a.g()
                                .a((ViewGroup) getLayoutInflater().inflate(R.layout.tutorial_7_customview, null))
                                .a(listener4)
                        ).a(new b.a.c()
                                .a(listener4)
                        .a(99999)
                        )
                        .b(recyclerView.getLayoutManager().getChildAt(0));

                // Chains the four steps with fades; its click listener calls a() on
                // secondTutorial, which is assigned below before any click can occur.
                final b.a.f fTutorial = new b.a.f.b_2()
                        .a(fTutorial1, fTutorial2, fTutorial3, fTutorial4)
                        .a(new b.a.c()
                                .a(fadeIn)
                                .b(fadeOut)
                                .a(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        secondTutorial.a();
                                    }
                                })
                        )
                        .a((b.a.d) null)
                        .a(b.a.f.a_2.OverlayListener)
                        .a();

                // From here until finishTutorial, secondTutorial is non-null, which lets the
                // delayed swaps run and keeps onPause from saving.
                secondTutorial = b.a.a_2.a(CallButtonsActivity.this).a(fTutorial);

                Handler mHandler = new Handler();
                // After one second swipeLayout.a() is called with the left edge, while the first
                // hint step uses the right edge.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        swipeLayout.a(SwipeLayout.DragEdge.Left);
                    }
                }, 1000);

            }
        });
    }
}
