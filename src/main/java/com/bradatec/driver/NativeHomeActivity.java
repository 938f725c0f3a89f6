/*
 * Runs the driver's home screen. onCreate first checks for a saved session in SharedPreferences,
 * then builds the whole view tree in code: a top bar with a slide-to-offline track, a hint box, a
 * stage that stacks the GO dial, map and offer list, and a slide-in drawer. Going on or off duty
 * runs through onToggleTapped and changeDuty. changeDuty flips the screen at once, posts the
 * change to the server on the single-thread io executor, and reverts if that fails; applyDuty then
 * starts or stops the location and bubble services. Between onResume and onPause the activity is
 * the OfferCenter listener and redraws offer cards every second through offerTick. Every server
 * call goes through http() on io and posts back through the ui Handler before touching views.
 */
package com.bradatec.driver;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradatec.driver.engine.AppForeground;
import com.bradatec.driver.engine.Chime;
import com.bradatec.driver.engine.OfferCenter;
import com.bradatec.driver.engine.Updates;
import com.bradatec.driver.login.LoginActivity;
import com.bradatec.driver.ride.ActiveRideActivity;
import com.bradatec.driver.screens.AnalyticsActivity;
import com.bradatec.driver.screens.GoToActivity;
import com.bradatec.driver.screens.NoticesActivity;
import com.bradatec.driver.screens.ProfileActivity;
import com.bradatec.driver.screens.RateActivity;
import com.bradatec.driver.screens.ReferActivity;
import com.bradatec.driver.screens.SosActivity;
import com.bradatec.driver.screens.SupportActivity;
import com.bradatec.driver.screens.TripsActivity;
import com.bradatec.driver.screens.WalletActivity;
import com.bradatec.driver.ui.Dialogs;
import com.bradatec.driver.ui.GoDial;
import com.bradatec.driver.ui.I18n;
import com.bradatec.driver.ui.MapPanel;
import com.bradatec.driver.ui.Neo;
import com.bradatec.driver.ui.PermissionActivity;
import com.bradatec.driver.ui.Perms;
import com.bradatec.driver.ui.Selfie;
import com.bradatec.driver.ui.Theme;
import com.bradatec.driver.verify.VerifyActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONObject;

/**
 * Native home screen: the map fills the stage, the GO dial sits on top while
 * offline, a slide bar takes you offline, and incoming offers are listed here.
 *
 * Only OFFERS are drawn here; ride screens are in their own activities.
 */
public class NativeHomeActivity extends Activity {
  /**
   * Request code for the location and notification permission dialog; onRequestPermissionsResult
   * acts only when it gets this value back.
   */
  private static final int REQ_PERMS = 6811;
  /**
   * Dark flag saved at the last applyTheme call. It is static, so every instance shares it, and
   * onConfigurationChanged compares it with the current theme to decide whether a rebuild is
   * needed.
   */
  private static boolean themedDark = true;
  /**
   * These colours are static and mutable. Views copy a colour when they are built, so a change
   * only shows after recreate(). ACCENT, BLUE and ACCENTINK are never reassigned, so they are the
   * same in both modes.
   */
  private static int GREY = 0xFF8E98A5, PAGE = 0xFF22262B, INK = 0xFFEDF1F6,
      LINE = 0xFF2F353C, BLUE = 0xFF0A84FF, CARD = 0xFF23272C, PANEL = 0xFF1E2227,
      FIELD = 0xFF21252A, LOGOUT = 0xFFFF6B6B, LOGOUTBG = 0xFF2A1F22,
      ACCENT = 0xFF0A84FF, ACCENTINK = 0xFFFFFFFF,
      HINTBG = 0xFF1B2A3D, RINGLINE = 0xFF2F353C, LINEC = 0xFF2F353C;
  /**
   * Reads the theme mode, stores it in themedDark and rewrites each palette static for that mode.
   * It must run before any view is built, because the builders read these colours once and keep
   * them.
   */
  private static void applyTheme(Context c) {
    Theme.refresh(c); themedDark = Theme.INSTANCE.getDark();
    // SEMANTIC ROLES so every screen reskins when the mode changes:
    GREY  = themedDark ? 0xFF8E98A5 : 0xFF667386;  // muted TEXT
    PAGE  = themedDark ? 0xFF22262B : 0xFFE6EAF0;  // page surface
    INK   = themedDark ? 0xFFEDF1F6 : 0xFF1D2530;  // strong TEXT
    LINE  = themedDark ? 0xFF2F353C : 0xFFD3D9E2;
    CARD  = themedDark ? 0xFF23272C : 0xFFE7EBF1;  // solid surface
    PANEL = themedDark ? 0xFF1E2227 : 0xFFE6EAF0;  // sheet/panel/btn-fill
    FIELD = themedDark ? 0xFF21252A : 0xFFE5E9EF;  // input fill
    LOGOUT  = themedDark ? 0xFFFF6B6B : 0xFFD92D20;
    LOGOUTBG= themedDark ? 0xFF2A1F22 : 0xFFFDECEA;
    HINTBG  = themedDark ? 0xFF1B2A3D : 0xFFDCEBFF;
    RINGLINE= themedDark ? 0xFF2F353C : 0xFFD3D9E2;
    LINEC   = themedDark ? 0xFF2F353C : 0xFFD3D9E2;
  }
  /**
   * Target state of the drawer. setDrawer returns early when asked for the state it already has,
   * so repeated taps do not restart the slide.
   */
  private boolean drawerOpen = false;
  /**
   * Drawer width in pixels, set in buildUi to min(330dp, 88% of screen width). For example, a 1080
   * px screen at density 3 gives min(990, 950) = 950 px. The same value is both the drawer's width
   * and its off-screen translation.
   */
  private int panelW;

  private SharedPreferences prefs;
  /**
   * Main-thread handler. Every result that comes back from an io task is posted here before it
   * touches a view.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * One worker thread, so requests run one at a time in the order they are submitted. For example,
   * a duty change waits behind a profile refresh that was queued earlier.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  /**
   * Filled from the session JSON in onCreate. driverId goes into every API path and body, and
   * name, vehicleNo and cabType label the drawer's profile header.
   */
  private String driverId = "", name = "", vehicleNo = "", cabType = "";
  /**
   * online is the duty state the screen shows. busy stays true while changeDuty's request is in
   * flight, and while it is set both onToggleTapped and showSetupHint return at once.
   */
  private boolean online = false, busy = false;

  private FrameLayout toggle, drawerLayer;
  private TextView toggleTv, statusTv, subTv, nameTv, rateTv, taxTv, hintTv, chipLbl, chipGo;
  private GradientDrawable toggleBg, chipBg;
  /**
   * onlineBar is the slide track, shown only while online. bigStage holds the GO dial and is shown
   * only while offline. waitStage is the map's root view. scrim and panelHost are the drawer's
   * dimmer and its sliding ScrollView.
   */
  private View ring1, ring2, onlineBar, planChip, waitStage, bigStage, scrim, panelHost;
  private GoDial dial;
  private ImageView avatarImg;
  /**
   * Last fetched selfie. buildDrawer sets it on avatarImg if the fetch finished before the drawer
   * was built.
   */
  private Bitmap avatarBmp;
  private MapPanel mapPanel;
  private LinearLayout menuBody;
  private TextView passTv;
  private LinearLayout offersBox;
  private ScrollView offersScroll;
  /**
   * Removes from OfferCenter the offer whose rideId arrives in the broadcast. It is registered in
   * onResume and unregistered in onPause.
   */
  private final BroadcastReceiver dismissRx = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent i) { OfferCenter.remove(i.getStringExtra("rideId")); }
  };
  /**
   * Shows a notice broadcast's title and message in the hint box; because NoticesActivity is
   * passed, tapping the hint opens that screen.
   */
  private final BroadcastReceiver noticeRx = new BroadcastReceiver() {
    @Override public void onReceive(Context ctx, Intent i) {
      showHint("\uD83D\uDCE2 " + i.getStringExtra("title") + ": " + i.getStringExtra("message"),
               NoticesActivity.class);
    }
  };
  /**
   * Re-renders every second so the countdowns move. Once the snapshot is empty (the last offer
   * expired) it stops the ringing and rescheduling; the OfferCenter listener posts it again when
   * offers arrive.
   */
  private final Runnable offerTick = new Runnable() {
    @Override public void run() {
      renderOffers();
      if (!OfferCenter.snapshot().isEmpty()) ui.postDelayed(this, 1000); else OfferCenter.stopAlert();
    }
  };
  /**
   * Animators started by startPulse, kept so that stopPulse can cancel each one.
   */
  private final List<Animator> pulses = new ArrayList<>();
  /**
   * The field initialiser runs before onCreate applies the theme, so onCreate sets this again from
   * the refreshed LINE.
   */
  private int shownColor = LINE;
  private boolean verifyHint = false; // is the visible hint a "verify to go online" one?

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    applyTheme(this); // FIRST line — colors are read by buildUi below
    // Reset here because the value set at construction came from the palette as it was before
    // applyTheme ran.
    shownColor = LINE;
    // If Perms reports that something still needs asking, the screen hands off to
    // PermissionActivity and finishes before any field is set. This is why the lifecycle methods
    // below check mapPanel, toggleTv and offersBox for null.
    if (Perms.INSTANCE.needAsk(this)) {
      startActivity(new Intent(this, PermissionActivity.class)); finish(); return;
    }
    try {
      // applyDuty later writes the duty flags into this same preferences file.
      prefs = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
      JSONObject s = readSession();
      // The boolean "classic" extra from the launching intent turns off the gate chain below.
      boolean classic = getIntent() != null && getIntent().getBooleanExtra("classic", false);
      // Outside classic mode, any gate reason (no session, not approved, no token, no driver id)
      // goes back to login.
      String gate = classic ? null : (s == null ? "no saved login"
        : (!"APPROVED".equals(s.optString("status", "")) ? "account status is " + s.optString("status", "empty")
          : (NativeAuth.token(this).isEmpty() ? "login token not saved yet"
            : (s.optString("driverId", "").isEmpty() ? "no driver id" : null))));
      if (!classic && s == null) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
      // The gate text only decides the branch; every reason leads to the same login screen.
      if (gate != null) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
      driverId = s.optString("driverId", "");
      name = s.optString("name", "Driver");
      vehicleNo = s.optString("vehicleNo", "");
      cabType = s.optString("cabType", "");
      // Restores the duty flag kept by FloatingBubbleService, defaulting to offline, so a relaunch
      // shows the last duty state.
      online = FloatingBubbleService.readOnlineFlag(this, false);
      buildUi();
      // MapPanel is driven by lifecycle calls forwarded from this activity, so it must get
      // onCreate with the same saved state bundle.
      mapPanel.onCreate(b);
      refreshProfile();
    } catch (Throwable t) {
      startActivity(new Intent(this, LoginActivity.class)); finish();
      return;
    }
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Theme.refresh(this);
    // Colours are copied into views when they are built, so a mode change needs recreate(); if the
    // mode is unchanged, the current views stay.
    if (Theme.INSTANCE.getDark() != themedDark) recreate();
  }

  /**
   * Each lifecycle forward is guarded because mapPanel is still null when onCreate returned early.
   */
  @Override protected void onStart() { super.onStart(); AppForeground.onStart(this); Updates.ask(this); if (mapPanel != null) mapPanel.onStart(); }
  @Override protected void onStop()  { super.onStop(); AppForeground.onStop(this); if (mapPanel != null) mapPanel.onStop(); }
  @Override protected void onResume() {
    super.onResume();
    if (mapPanel != null) mapPanel.onResume();
    // toggleTv is non-null only when buildUi ran. A session wiped meanwhile, for example by
    // logout, sends the driver back to login.
    if (toggleTv != null && readSession() == null) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
    Updates.ask(this);
    // OfferCenter is process-wide — for OUR UI, wire it while we are on the screen.
    if (offersBox != null) {
      // The listener hops to the main thread and runs offerTick, which draws the cards and keeps
      // ticking while any offer remains.
      OfferCenter.setListener(() -> ui.post(offerTick));
      // Both receivers are registered as not exported, so only broadcasts from inside this app
      // reach them. onPause undoes this, so the two calls pair with every resume.
      androidx.core.content.ContextCompat.registerReceiver(this, noticeRx,
        new IntentFilter("com.bradatec.driver.NOTICE"),
        androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
      androidx.core.content.ContextCompat.registerReceiver(this, dismissRx,
        new IntentFilter("com.bradatec.driver.ACTION_DISMISS_RIDE"),
        androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    // Nothing below is safe to run on a screen that was never built.
    if (prefs == null || toggleTv == null) return;
    online = FloatingBubbleService.readOnlineFlag(this, online); // tap the bubble while we were away?
    paintToggle(false);
    // A notice left in NativeState is removed before it is shown, so it appears once only.
    String pending = getSharedPreferences("NativeState", MODE_PRIVATE).getString("notice", "");
    if (pending != null && !pending.isEmpty()) {
      getSharedPreferences("NativeState", MODE_PRIVATE).edit().remove("notice").apply();
      showHint(pending, null);
    }
    // Offers are cleared in onPause, so an online driver asks the server for any offer still
    // pending, such as one that came in while this screen was paused.
    if (online) recoverPendingOffer();
    com.bradatec.driver.engine.PushSync.sync(this);
    refreshProfile();
    showSetupHint();
  }

  /**
   * shutdownNow interrupts the worker and drops any queued task that has not started.
   */
  @Override protected void onDestroy() { if (mapPanel != null) mapPanel.onDestroy(); io.shutdownNow(); super.onDestroy(); }

  /**
   * Tries three (prefs file, key) pairs in order and parses the first non-empty value as JSON. A
   * value that fails to parse jumps to the catch and returns null without trying the pairs after
   * it.
   */
  private JSONObject readSession() {
    try {
      String[][] keys = { {getPackageName() + "_preferences", "67_driver_session"}, {"CapacitorStorage", "67_driver_session"}, {"CapacitorStorage", "CapacitorStorage.67_driver_session"} };
      for (String[] k : keys) {
        String s = getSharedPreferences(k[0], MODE_PRIVATE).getString(k[1], null);
        if (s != null && !s.isEmpty()) return new JSONObject(s);
      }
    } catch (Exception ignored) {}
    return null;
  }

  // ── UI ───────────────────────────────────────────────────────────────────
  private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

  /**
   * Every label passes through I18n.tr, so callers give the English text and the current language
   * is applied here.
   */
  private TextView text(String s, int sizeSp, int color, boolean bold) {
    TextView t = new TextView(this);
    I18n.ensure(this);
    t.setText(I18n.tr(s)); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp); t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
  }
  /**
   * Plain solid rounded rectangle; the radius is in dp and converted to pixels.
   */
  private GradientDrawable rounded(int color, int radiusDp) {
    GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radiusDp)); return g;
  }

  private LinearLayout panel;
  /**
   * The root FrameLayout holds a vertical column (top bar, hint box, stage) and, added last, the
   * drawer layer, which draws over everything. In the layout params, -1 is MATCH_PARENT and -2 is
   * WRAP_CONTENT.
   */
  private void buildUi() {
    Theme.bars(this, PAGE);
    // Capped both by a fixed dp width and by a share of the screen, so the drawer never covers a
    // narrow screen completely.
    panelW = Math.min(dp(330), (int) (getResources().getDisplayMetrics().widthPixels * 0.88f));
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(PAGE);
    // lay out INSIDE the status/nav bars
    root.setFitsSystemWindows(true);

    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    root.addView(col, new FrameLayout.LayoutParams(-1, -1));

    // ── TOP BAR: ☰ menu · sliding offline bar · 🔔 ──────────────────────────
    LinearLayout topBar = new LinearLayout(this);
    topBar.setOrientation(LinearLayout.HORIZONTAL);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setPadding(dp(8), 0, dp(8), 0);

    TextView mn = text("\u2630", 22, INK, false);                 // ☰
    mn.setGravity(Gravity.CENTER);
    mn.setBackground(Neo.INSTANCE.round(this, true, 0, PAGE));
    mn.setContentDescription("Menu");
    mn.setOnClickListener(v -> setDrawer(true));
    Neo.pressable(mn, 0.9f);
    topBar.addView(mn, new LinearLayout.LayoutParams(dp(58), dp(58)));

    // the SLIDING bar: drag the thumb to the right end to toggle duty.
    FrameLayout bar = new FrameLayout(this);
    // The hint text and the thumb share the inset track. The hint's left padding moves its text
    // away from where the thumb rests.
    FrameLayout track = new FrameLayout(this);
    track.setBackground(Neo.INSTANCE.inset(this, 30, PAGE));
    TextView hint = text("Slide to go offline", 12, GREY, true); hint.setGravity(Gravity.CENTER);
    hint.setPadding(dp(46), 0, dp(10), 0);
    track.addView(hint, new FrameLayout.LayoutParams(-1, -1));
    TextView thumb = text("\u00BB", 26, ACCENTINK, true); thumb.setGravity(Gravity.CENTER);
    thumb.setBackground(Neo.INSTANCE.glow(this, 26, ACCENT));
    track.addView(thumb, new FrameLayout.LayoutParams(dp(58), dp(58), Gravity.START|Gravity.CENTER_VERTICAL));
    // The thumb follows the finger along the track. Crossing 88% of its travel fires the toggle
    // once per drag, and it then springs back. For example, with a 600 px track and a 174 px
    // thumb, max is 426 and the toggle fires at about 375 px.
    thumb.setOnTouchListener(new View.OnTouchListener() {
      float dx; boolean fired;
      public boolean onTouch(View v, MotionEvent e) {
        // Clamped to at least 1 so the hint alpha division cannot divide by zero before layout has
        // given the track a width.
        float max = Math.max(1, track.getWidth() - v.getWidth());
        switch (e.getActionMasked()) {
          // dx stores the gap between the finger and the thumb's current offset, so the thumb does
          // not jump under the finger. Disallowing intercept stops parent views from taking over
          // the drag.
          case MotionEvent.ACTION_DOWN: dx = e.getRawX() - v.getTranslationX(); fired = false; v.getParent().requestDisallowInterceptTouchEvent(true); return true;
          case MotionEvent.ACTION_MOVE: {
            // t is clamped to [0, max], and the hint fades in step with it; halfway across, its
            // alpha is 0.5.
            float t = Math.max(0, Math.min(max, e.getRawX() - dx)); v.setTranslationX(t); hint.setAlpha(1f - t/max);
            // The fired flag keeps one drag from toggling twice. The track is visible only while
            // online, so this call normally takes the driver offline.
            if (!fired && t >= max * 0.88f) { fired = true; v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); onToggleTapped(); v.animate().translationX(0).setDuration(250).start(); hint.animate().alpha(1f).setDuration(250).start(); }
            return true;
          }
          case MotionEvent.ACTION_UP:
          // Letting go or a cancelled gesture before the threshold sends the thumb and hint back
          // to rest.
          case MotionEvent.ACTION_CANCEL: v.animate().translationX(0).setDuration(220).start(); hint.animate().alpha(1f).setDuration(220).start(); return true;
          default: return false;
        }
      }
    });
    // onlineBar points at the inner track, so paintToggle hides just the track while the top bar's
    // row keeps its height.
    onlineBar = track;
    bar.addView(track, new FrameLayout.LayoutParams(-1, dp(58), Gravity.CENTER));
    // Weight 1 with zero width makes the bar fill the space between the two 58dp buttons.
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, dp(64), 1f);
    topBar.addView(bar, bp);

    TextView bl = text("\uD83D\uDD14", 20, INK, false); // 🔔 notices
    bl.setGravity(Gravity.CENTER);
    bl.setBackground(Neo.INSTANCE.round(this, true, 0, PAGE));
    bl.setOnClickListener(v -> startActivity(new Intent(this, NoticesActivity.class)));
    Neo.pressable(bl, 0.9f);
    topBar.addView(bl, new LinearLayout.LayoutParams(dp(58), dp(58)));

    col.addView(topBar, new LinearLayout.LayoutParams(-1, dp(64)));

    // Warning box
    hintTv = text("", 13, ACCENT, true);
    hintTv.setBackground(Neo.INSTANCE.inset(this, 16, PAGE));
    // Stays hidden until showHint or showSetupHint fills it.
    hintTv.setPadding(dp(21), dp(17), dp(21), dp(17)); hintTv.setVisibility(View.GONE);
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2); hp.setMargins(dp(10), dp(2), dp(10), 0);
    col.addView(hintTv, hp);

    // ── STAGE: bigStage (GO dial), map, offers list ──
    FrameLayout stage = new FrameLayout(this);
    // The stage takes all height left under the top bar and hint. Its children overlap, and later
    // ones draw on top.
    col.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));

    // plan chip (shown in the drawer's stats strip)
    LinearLayout chip = new LinearLayout(this);
    chip.setOrientation(LinearLayout.VERTICAL); chip.setGravity(Gravity.CENTER);
    chip.setPadding(dp(12), dp(14), dp(12), dp(14));
    // chipBg is not the chip's background. paintChip only checks that it is non-null to know the
    // chip exists, and the visible surface is the raised drawable set next.
    chipBg = rounded(CARD, 16);
    chip.setBackground(Neo.INSTANCE.raised(this, 18, CARD));
    // Holds the days-left text set by refreshProfile; paintChip parses it back to choose the
    // warning colour.
    passTv = text("\u2014", 24, ACCENT, true); passTv.setGravity(Gravity.CENTER);
    chip.addView(passTv);
    chipLbl = text("days left", 11, GREY, false); chipLbl.setGravity(Gravity.CENTER);
    chip.addView(chipLbl);
    chipGo = text("Recharge plan", 10, ACCENT, true); chipGo.setGravity(Gravity.CENTER);
    chip.addView(chipGo);
    chip.setOnClickListener(v -> { setDrawer(false); startActivity(new Intent(this, WalletActivity.class).putExtra("part","plans")); });
    Neo.pressable(chip, 0.95f);
    planChip = chip;

    // These values are created here but placed later by statTile inside buildDrawer, which
    // restyles them.
    rateTv = text("\u2014", 14, INK, true); taxTv = text("\u2014", 14, INK, true);

    // offline stage: holds the GO dial
    bigStage = new FrameLayout(this);
    stage.addView(bigStage, new FrameLayout.LayoutParams(-1, -1));

    // ── GO DIAL ──
    LinearLayout pillCol = new LinearLayout(this);
    pillCol.setOrientation(LinearLayout.VERTICAL); pillCol.setGravity(Gravity.CENTER_HORIZONTAL);
    toggle = new FrameLayout(this);
    dial = new GoDial(this);
    toggle.addView(dial, new FrameLayout.LayoutParams(-1, -1));
    // Kept invisible at 1x1. onResume, checkVerification and refreshProfile use its non-null
    // status to tell whether the UI was built.
    toggleTv = text("GO", 36, INK, true); toggleTv.setVisibility(View.GONE);
    toggle.addView(toggleTv, new FrameLayout.LayoutParams(1, 1));
    // Tapping the dial toggles duty. bigStage is hidden while online, so this path normally brings
    // the driver online.
    toggle.setOnClickListener(v -> onToggleTapped());
    toggle.setContentDescription("Go online");
    Neo.pressable(toggle, 0.95f);
    pillCol.addView(toggle, new LinearLayout.LayoutParams(dp(268), dp(268)));
    TextView tapHint = text("Tap to go online", 14, GREY, false);
    tapHint.setGravity(Gravity.CENTER); tapHint.setPadding(0, dp(18), 0, 0);
    pillCol.addView(tapHint);
    ((FrameLayout) bigStage).addView(pillCol, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

    // live map
    mapPanel = new MapPanel(this);
    // The map's root is what renderOffers shows or hides under the offer list while online.
    waitStage = mapPanel.getRoot();
    stage.addView(waitStage, new FrameLayout.LayoutParams(-1, -1));
    statusTv = text("", 18, INK, true); subTv = text("", 13, GREY, false);

    // OFFERS as a LIST — each card shows the fare breakdown and how far the
    // pickup is from here, so the driver can compare before accepting.
    offersScroll = new ScrollView(this);
    // Opaque page colour, so cards fully cover the map when shown; it stays hidden until
    // renderOffers has at least one offer.
    offersScroll.setBackgroundColor(PAGE); offersScroll.setVisibility(View.GONE);
    offersBox = new LinearLayout(this);
    offersBox.setOrientation(LinearLayout.VERTICAL);
    offersBox.setPadding(dp(10), dp(6), dp(10), dp(16));
    offersScroll.addView(offersBox, new ViewGroup.LayoutParams(-1, -2));
    // Added after the map, so the offer list draws above it.
    stage.addView(offersScroll, new FrameLayout.LayoutParams(-1, -1));

    // Built after the column so the drawer layer sits on top. It needs planChip, rateTv and taxTv,
    // which are created above.
    buildDrawer(root);
    setContentView(root);
    // First paint with the restored duty state: the dial while offline, the track and map while
    // online.
    paintToggle(false);
  }

  /**
   * Transparent oval with an accent stroke, starting at alpha 0 so it shows only while startPulse
   * animates it.
   */
  private View ringView() {
    View v = new View(this);
    GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(0x00000000);
    g.setStroke(dp(3), ACCENT);
    v.setBackground(g); v.setAlpha(0f);
    return v;
  }

  // ── OFFERS AS A LIST ──────────────────────────────────────────────────────
  private void renderOffers() {
    // Rebuilds every card from scratch on each call, which offerTick makes once a second, so the
    // countdown text is always fresh.
    if (offersBox == null) return;
    offersBox.removeAllViews();
    // Sorting a copy leaves OfferCenter's own list untouched.
    List<OfferCenter.Offer> list =
        new ArrayList<>(OfferCenter.snapshot());
    // One location fix serves both the sort and each card's distance text, so their distances
    // agree.
    Location here = lastKnown();
    final boolean toHome = GoToActivity.on(this);
    // With Go-To on, offers heading home come first. Ties fall back to the nearest pickup, and
    // offers with no known distance (999) sort after every real one.
    java.util.Collections.sort(list, (a, b) -> {
      if (toHome) { // "To my home" tagged rides jump to the top
        boolean ta = towardsHome(a), tb = towardsHome(b);
        if (ta != tb) return ta ? -1 : 1;
      }
      return Double.compare(awayKm(here, a), awayKm(here, b));
    });
    offersScroll.setVisibility(list.isEmpty() ? View.GONE : View.VISIBLE);
    // While online, the map is hidden only when offers cover it. Offline, the map's visibility is
    // left to paintToggle.
    if (online) waitStage.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
    for (OfferCenter.Offer o : list) {
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(dp(16), dp(14), dp(16), dp(14));
      card.setBackground(Neo.INSTANCE.raised(this, 24, CARD));
      // This padding is applied after the background, so these values are the ones in effect.
      card.setPadding(dp(23), dp(21), dp(23), dp(21));

      // header: NEW RIDE REQUEST ... timer
      LinearLayout head = new LinearLayout(this); head.setGravity(Gravity.CENTER_VERTICAL);
      TextView ht = text("NEW RIDE REQUEST", 12, ACCENT, true);
      ht.setLetterSpacing(0.08f);
      head.addView(ht, new LinearLayout.LayoutParams(0, -2, 1));
      // Whole seconds left, rounded down by integer division: 14.9 s shows as 14s. Past expiry it
      // shows 0 rather than a negative number.
      long left = Math.max(0, (o.getExpiry() - System.currentTimeMillis()) / 1000);
      head.addView(text(left + "s", 14, INK, true));
      card.addView(head);
      if (toHome && towardsHome(o))
        card.addView(text("\uD83C\uDFE0 " + I18n.tr("Towards home"), 12, ACCENT, true));
      card.addView(text("\u20B9" + o.getFare(), 34, INK, true));
      StringBuilder meta = new StringBuilder();
      boolean hi = I18n.isHindi(this);
      // Trip distance is added only when the offer carries one; hi switches the wording to Hindi.
      if (!o.getTripKm().isEmpty()) meta.append("\uD83D\uDE97 ").append(hi?"\u091F\u094D\u0930\u093F\u092A ":"Trip ").append(o.getTripKm()).append(" km   ");
      double away = awayKm(here, o);
      // The 900 cut-off leaves out awayKm's 999 value, so cards whose pickup distance is unknown
      // show no distance.
      if (away < 900) meta.append("\uD83D\uDCCD ").append(String.format(Locale.US, "%.1f", away)).append(hi?" \u0915\u093F\u092E\u0940 \u0926\u0942\u0930":" km away");
      if (meta.length() > 0) card.addView(text(meta.toString(), 13, GREY, false));
      // The trip plus pickup fare split appears only when both a pickup distance and a trip fare
      // are known. FarPickup.isFar turns the line red and bold.
      if (o.getPickupKm() > 0 && !o.getTripFare().isEmpty()) {
        card.addView(text(I18n.tr("Trip")+" \u20B9"+o.getTripFare()+"  +  "+I18n.tr("Pickup")+" \u20B9"+o.getPickupFare()+" ("+String.format(Locale.US, "%.1f", o.getPickupKm())+" km)", 13, FarPickup.isFar(o.getPickupKm()) ? 0xFFFF6B6B : GREY, FarPickup.isFar(o.getPickupKm())));
      }
      // The rider's verification — docs / Google / phone.
      // Precedence: non-empty checks win. Empty (non-null) checks with no badge show the
      // unverified warning. Null checks, or empty checks with a badge, fall through to the badge
      // lines, and any other badge shows nothing.
      if (o.getChecks() != null && !o.getChecks().isEmpty()) {
        StringBuilder ch = new StringBuilder(hi ? "\u0935\u0947\u0930\u093F\u092B\u093E\u0907\u0921: " : "Verified: ");
        // Each comma-separated code adds its own label. An unknown code adds only the separator.
        String[] cs = o.getChecks().split(",");
        for (int ci=0; ci<cs.length; ci++) { if (ci>0) ch.append("  ");
          if (cs[ci].equals("DOCS")) ch.append("\uD83D\uDEE1 ").append(hi?"\u0921\u0949\u0915\u094D\u0938":"Docs");
          else if (cs[ci].equals("GOOGLE")) ch.append("\u2705 Google");
          else if (cs[ci].equals("PHONE")) ch.append("\uD83D\uDCF1 ").append(hi?"\u0928\u0902\u092C\u0930":"Number"); }
        card.addView(text(ch.toString(), 12, ACCENT, true));
      } else if (o.getChecks() != null && o.getBadge().isEmpty()) {
        card.addView(text("\u26A0 "+(hi?"\u0930\u093E\u0907\u0921\u0930 \u0935\u0947\u0930\u093F\u092B\u093E\u0907\u0921 \u0928\u0939\u0940\u0902 \u0939\u0948":"Rider not verified"), 12, GREY, true));
      } else if ("DOCS_VERIFIED".equals(o.getBadge())) {
        card.addView(text("\uD83D\uDEE1 "+(I18n.isHindi(this)?"\u0921\u0949\u0915\u094D\u0938 \u0935\u0947\u0930\u093F\u092B\u093E\u0907\u0921 \u0930\u093E\u0907\u0921\u0930":"Docs verified rider"), 12, ACCENT, true));
      } else if ("GOOGLE_VERIFIED".equals(o.getBadge())) {
        card.addView(text("\u2705 "+(I18n.isHindi(this)?"Google \u0935\u0947\u0930\u093F\u092B\u093E\u0907\u0921 \u0930\u093E\u0907\u0921\u0930":"Google verified rider"), 12, ACCENT, true));
      }
      card.addView(text("\uD83D\uDFE2  " + o.getPickup(), 14, INK, false));
      TextView dr = text("\uD83D\uDD34  " + o.getDrop(), 14, INK, false);
      dr.setPadding(0, dp(4), 0, 0); card.addView(dr);

      // actions: DECLINE + ACCEPT
      LinearLayout row = new LinearLayout(this); row.setPadding(0, dp(12), 0, 0);
      TextView dec = text("DECLINE", 15, INK, true);
      dec.setGravity(Gravity.CENTER); dec.setBackground(Neo.INSTANCE.raised(this, 16, CARD));
      Neo.pressable(dec);
      // Tells the server first, then drops the card locally.
      dec.setOnClickListener(v -> { OfferCenter.decline(this, o); OfferCenter.remove(o.getRideId()); });
      TextView acc = text("ACCEPT", 15, ACCENTINK, true);
      acc.setGravity(Gravity.CENTER); acc.setBackground(Neo.INSTANCE.glow(this, 16, ACCENT));
      Neo.pressable(acc);
      // The button itself is passed so acceptOffer can show progress on it and disable it.
      acc.setOnClickListener(v -> acceptOffer(o, acc));
      LinearLayout.LayoutParams da = new LinearLayout.LayoutParams(0, dp(60), 1f);
      da.setMarginEnd(dp(4)); row.addView(dec, da);
      // With weights 1 and 1.4, ACCEPT takes about 58% of the row's width and DECLINE about 42%.
      row.addView(acc, new LinearLayout.LayoutParams(0, dp(60), 1.4f));
      card.addView(row);

      LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
      cardLp.topMargin = dp(4); offersBox.addView(card, cardLp);
    }
  }

  /**
   * A drop point at 0,0 counts as missing. Otherwise an offer is heading home when GoToActivity.km
   * puts the drop within GoToActivity.RADIUS_KM.
   */
  private boolean towardsHome(OfferCenter.Offer o) {
    if (o.getDLat()==0 && o.getDLng()==0) return false;
    return GoToActivity.km(this, o.getDLat(), o.getDLng()) <= GoToActivity.RADIUS_KM;
  }

  /**
   * Flat estimate: the Euclidean distance in degrees times 111 km per degree, treating longitude
   * degrees like latitude degrees. For example, a 0.01° latitude gap gives 1.11 km. With no fix,
   * or a pickup at 0,0, it returns 999.
   */
  private double awayKm(Location here, OfferCenter.Offer o) {
    if (here == null || (o.getPLat()==0 && o.getPLng()==0)) return 999;
    double dy = o.getPLat()-here.getLatitude(), dx = o.getPLng()-here.getLongitude();
    return Math.sqrt(dx*dx + dy*dy) * 111;
  }

  /**
   * Disabling the button blocks double taps while the request runs, and the callback hops back to
   * the main thread. Success clears every offer and opens the active ride screen; failure shows
   * the server's message, or a default, and drops this offer.
   */
  private void acceptOffer(OfferCenter.Offer o, TextView btn) {
    btn.setText(I18n.tr("Accepting...")); btn.setEnabled(false);
    OfferCenter.accept(this, o, (ok, msg) -> ui.post(() -> {
      if (ok) {
        OfferCenter.clear();
        startActivity(new Intent(this, ActiveRideActivity.class).putExtra("JUST_ACCEPTED", true));
      } else {
        Dialogs.info(this, msg == null ? "This ride is not available now." : msg);
        OfferCenter.remove(o.getRideId());
      }
    }));
  }

  /**
   * Cancels any running pulse first so animators do not pile up in pulses.
   */
  private void startPulse() {
    stopPulse();
    View[] rings = { ring1, ring2 };
    for (int i = 0; i < 2; i++) {
      View r = rings[i];
      ObjectAnimator sx = ObjectAnimator.ofFloat(r, View.SCALE_X, 1f, 1.9f);
      ObjectAnimator sy = ObjectAnimator.ofFloat(r, View.SCALE_Y, 1f, 1.9f);
      ObjectAnimator al = ObjectAnimator.ofFloat(r, View.ALPHA, 0.45f, 0f);
      AnimatorSet set = new AnimatorSet(); set.playTogether(sx, sy, al); set.setDuration(2200);
      // Both rings loop without end. The second starts 1100 ms late, half of the 2200 ms cycle, so
      // the rings take turns.
      for (ObjectAnimator o : new ObjectAnimator[]{sx,sy,al}) { o.setRepeatCount(ObjectAnimator.INFINITE); o.setStartDelay(i * 1100L); }
      // A hardware layer lets scale and alpha animate without redrawing the view each frame.
      r.setLayerType(View.LAYER_TYPE_HARDWARE,null); set.start(); pulses.add(set);
    }
  }
  private void stopPulse() {
    for (Animator a : pulses) a.cancel(); pulses.clear();
    if (ring1 != null) { ring1.setAlpha(0f); ring2.setAlpha(0f); }
  }

  /**
   * Map, pulse and dial stop first. The listener is then detached and the offers cleared, so no
   * card or tick outlives the visible screen; onResume fetches a pending offer again.
   */
  @Override protected void onPause() {
    if (mapPanel != null) mapPanel.onPause();
    stopPulse();
    if (dial != null) dial.stop();
    // OfferCenter is process-wide: stop delivering to OUR view and drop anything pending.
    OfferCenter.setListener(null);
    OfferCenter.clear();
    ui.removeCallbacks(offerTick);
    // unregisterReceiver throws for a receiver that was never registered, as when onResume skipped
    // registration, so each call is wrapped.
    try { unregisterReceiver(dismissRx); } catch (Exception ignored) {}
    try { unregisterReceiver(noticeRx); } catch (Exception ignored) {}
    super.onPause();
  }

  // ── LEFT NAV DRAWER ───────────────────────────────────────────────────────
  private void buildDrawer(FrameLayout root) {
    // The whole layer stays GONE while closed, so it takes no touches from the page.
    drawerLayer = new FrameLayout(this); drawerLayer.setVisibility(View.GONE);
    // SCRIM: dims the screen behind the menu AND swallows every touch, so nothing
    // on the page behind it can be tapped. Tapping the scrim closes the menu.
    scrim = new View(this); scrim.setBackgroundColor(0x99000000); scrim.setAlpha(0f);
    scrim.setOnClickListener(v -> setDrawer(false));
    drawerLayer.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

    // menuBody is this same panel; setDrawer pops each of its children in turn when opening.
    panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(14), dp(30), dp(14), dp(28));
    menuBody = panel;

    // ── PROFILE (one tap → profile) ──
    LinearLayout prof = new LinearLayout(this); prof.setGravity(Gravity.CENTER_VERTICAL);
    prof.setPadding(dp(4), 0, dp(4), dp(4));
    // Falls back to "D" when no name is saved; otherwise it uses the upper-cased first letter.
    TextView av = text(name.isEmpty()?"D":name.substring(0,1).toUpperCase(), 24, ACCENT, true);
    av.setGravity(Gravity.CENTER);
    av.setBackground(Neo.INSTANCE.round(this, true, 0, PANEL));
    Neo.pressable(av, 0.92f);
    // TAPPABLE AVATAR: selfie photo inside the ring (initial until it loads).
    FrameLayout avWrap = new FrameLayout(this);
    avWrap.addView(av, new FrameLayout.LayoutParams(-1, -1));
    avatarImg = new ImageView(this);
    Selfie.round(avatarImg);
    FrameLayout.LayoutParams aip = new FrameLayout.LayoutParams(-1, -1);
    // The 7dp margin places the photo inside the ring drawn by the initial's round background.
    aip.setMargins(dp(7), dp(7), dp(7), dp(7));
    avWrap.addView(avatarImg, aip);
    // Uses a selfie that was fetched before the drawer existed.
    if (avatarBmp != null) avatarImg.setImageBitmap(avatarBmp);
    prof.addView(avWrap, new LinearLayout.LayoutParams(dp(68), dp(68)));
    LinearLayout pcol = new LinearLayout(this); pcol.setOrientation(LinearLayout.VERTICAL);
    pcol.setPadding(dp(8), 0, dp(6), 0);
    nameTv = text(name, 18, INK, true); pcol.addView(nameTv);
    if (!vehicleNo.isEmpty()) pcol.addView(text(vehicleNo, 13, GREY, false));
    if (!cabType.isEmpty()) pcol.addView(text(cabType, 11, GREY, false));
    prof.addView(pcol, new LinearLayout.LayoutParams(0, -2, 1));
    View.OnClickListener intoProfile = v -> open(ProfileActivity.class);
    // Both the avatar and the name column open the profile.
    avWrap.setOnClickListener(intoProfile); pcol.setOnClickListener(intoProfile);
    // close the menu
    TextView xb = text("\u2715", 16, INK, true);
    xb.setGravity(Gravity.CENTER);
    xb.setBackground(Neo.INSTANCE.round(this, true, 0, PANEL));
    xb.setContentDescription("Close menu");
    xb.setOnClickListener(v -> setDrawer(false));
    Neo.pressable(xb, 0.9f);
    prof.addView(xb, new LinearLayout.LayoutParams(dp(50), dp(50)));
    panel.addView(prof);

    // stats strip
    LinearLayout stats = new LinearLayout(this);
    stats.setPadding(0, dp(10), 0, dp(2));
    // Three equal-weight tiles: rating, tax wallet and the plan chip built in buildUi.
    stats.addView(statTile(rateTv, "Rating"), new LinearLayout.LayoutParams(0, -1, 1));
    stats.addView(statTile(taxTv, "Tax wallet"), new LinearLayout.LayoutParams(0, -1, 1));
    stats.addView(planChip, new LinearLayout.LayoutParams(0, -1, 1));
    panel.addView(stats, new LinearLayout.LayoutParams(-1, -2));

    panel.addView(section("ACCOUNT"));
    panel.addView(group(
      menuRow("\uD83D\uDC64", "My profile", v -> open(ProfileActivity.class)),
      menuRow("\uD83D\uDCC4", "My documents", v -> { setDrawer(false); startActivity(new Intent(this, com.bradatec.driver.screens.DocsActivity.class).putExtra("mode","update")); }),
      menuRow("\u2705", "Verification", v -> open(VerifyActivity.class)),
      menuRow("\uD83C\uDF81", "Refer & Earn", v -> open(ReferActivity.class)),
      menuRow("\uD83D\uDD14", "Notices", v -> open(NoticesActivity.class))));

    panel.addView(section("EARNINGS"));
    panel.addView(group(
      menuRow("\u20B9", "Wallet", v -> { setDrawer(false); startActivity(new Intent(this, WalletActivity.class).putExtra("part","wallet")); }),
      menuRow("\uD83D\uDDD3", "Recharge plans", v -> { setDrawer(false); startActivity(new Intent(this, WalletActivity.class).putExtra("part","plans")); }),
      menuRow("\uD83E\uDDFE", "My trips", v -> open(TripsActivity.class)),
      menuRow("\uD83D\uDCCA", "Performance", v -> open(AnalyticsActivity.class)),
      menuRow("\uD83C\uDFF7", "Set per-km rate", v -> open(RateActivity.class)),
      menuRow("\uD83C\uDFE0", "Go-To (home)", v -> open(GoToActivity.class))));

    panel.addView(section("HELP & SAFETY"));
    panel.addView(group(
      menuRow("\uD83D\uDCAC", "Support", v -> open(SupportActivity.class)),
      menuRow("\uD83C\uDD98", "SOS", v -> open(SosActivity.class)),
      menuRow("\uD83D\uDCDC", "Terms & Conditions", v -> open(com.bradatec.driver.login.TermsActivity.class))));

    panel.addView(section("PREFERENCES"));

    // One rounded panel for all settings: language, theme, alert level.
    LinearLayout pref = new LinearLayout(this); pref.setOrientation(LinearLayout.VERTICAL);
    pref.setBackground(Neo.INSTANCE.raised(this, 24, PANEL));
    pref.setPadding(dp(21), dp(20), dp(21), dp(20));
    // LANGUAGE
    boolean hiOn = I18n.isHindi(this);
    pref.addView(label("LANGUAGE"));
    // Acts only when the choice differs from the current language; recreate rebuilds every label
    // through I18n.
    pref.addView(segmented(new String[]{"English","\u0939\u093F\u0928\u094D\u0926\u0940"}, hiOn?1:0, i -> {
      if ((i==1) != hiOn) { I18n.set(this, i==1?"hi":"en"); recreate(); }
    }));
    // THEME — a segmented control
    String tm = Theme.mode(this);
    pref.addView(label("THEME"));
    String[] modes = {"light","dark","device"};
    // Index 1 (dark) stays selected when the stored mode matches none of the three.
    int cur = 1; for (int i=0;i<3;i++) if (modes[i].equals(tm)) cur = i;
    pref.addView(segmented(new String[]{"\u2600  Light","\uD83C\uDF19  Dark","\uD83D\uDCF1  Device"}, cur, i -> {
      String m = modes[i];
      // Saves and rebuilds only on a real change; recreate lets applyTheme repaint with the new
      // mode.
      if (!m.equals(tm)) { Theme.set(this, m); recreate(); }
    }));
    TextView sub = text("Device: follows the light / dark setting of your phone.", 11, GREY, false);
    sub.setPadding(dp(4),dp(8),0,0); pref.addView(sub);
    // ALERT LEVEL — slider
    pref.addView(label("\uD83D\uDD0A  Ride request sound"));
    SeekBar volBar = new SeekBar(this);
    volBar.setMax(100);
    // Alert volume, 0 to 100, kept in NativeState with a default of 100.
    volBar.setProgress(getSharedPreferences("NativeState", MODE_PRIVATE).getInt("alertVol", 100));
    styleSlider(volBar);
    volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
        // Writes only on user drags (u is true), so setting the progress in code above stores
        // nothing.
        if (u) getSharedPreferences("NativeState", MODE_PRIVATE).edit().putInt("alertVol", p).apply(); }
      @Override public void onStartTrackingTouch(SeekBar s) {}
      @Override public void onStopTrackingTouch(SeekBar s) {}
    });
    pref.addView(volBar, new LinearLayout.LayoutParams(-1, dp(44)));
    panel.addView(pref, groupLp());

    TextView logout = text("\uD83D\uDEAA  Log out", 16, LOGOUT, true);
    logout.setGravity(Gravity.CENTER);
    logout.setBackground(Neo.INSTANCE.raised(this, 22, PANEL));
    // Closes the drawer before showing the confirmation dialog.
    logout.setOnClickListener(v -> { setDrawer(false); confirmLogout(); });
    Neo.pressable(logout);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(66));
    lp.topMargin = dp(18);
    panel.addView(logout, lp);
    TextView ver = text("Ridewell Driver  \u00B7  Version 2.56", 11, GREY, false);
    ver.setGravity(Gravity.CENTER); ver.setPadding(0, dp(16), 0, dp(4));
    panel.addView(ver);

    // SLIDE-IN DRAWER: the LayoutParams WIDTH is the real resting size; the panel
    // starts fully off-screen (translationX = -panelW) and slides to 0.
    // ROUNDED RIGHT EDGE: a full-height panel curving on the right corners only.
    // GradientDrawable corner order is TL, TR, BR, BL.
    ScrollView sv = new ScrollView(this);
    final float rr = dp(32);
    GradientDrawable pbg = new GradientDrawable();
    pbg.setColor(PANEL);
    pbg.setCornerRadii(new float[]{0, 0, rr, rr, rr, rr, 0, 0});
    sv.setBackground(pbg);
    sv.setOutlineProvider(new android.view.ViewOutlineProvider() {
      @Override public void getOutline(View v, android.graphics.Outline o) {
        // The outline starts rr pixels left of the view, so the left corners fall outside and stay
        // square while the right ones are rounded.
        o.setRoundRect(-(int)rr, 0, v.getWidth(), v.getHeight(), rr);
      } });
    sv.setClipToOutline(true);
    sv.setElevation(dp(16)); // lifts off the page
    sv.setClickable(true); // eat clicks that miss a row inside the drawer
    sv.setVerticalScrollBarEnabled(false);
    sv.addView(panel, new ViewGroup.LayoutParams(-1, -2));
    panelHost = sv;
    // The panel rests at panelW wide; setDrawer moves it between -panelW and 0.
    FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(panelW, -1);
    drawerLayer.addView(sv, glp);
    sv.setTranslationX(-panelW); // hidden until it slides out
    root.addView(drawerLayer, new FrameLayout.LayoutParams(-1, -1));
  }
  /**
   * Closes the drawer, then starts the chosen screen.
   */
  private void open(Class<?> a) { setDrawer(false); startActivity(new Intent(this, a)); }
  private LinearLayout.LayoutParams groupLp() {
    return new LinearLayout.LayoutParams(-1, -2); }

  private TextView section(String s) {
    TextView t = text(s, 11, GREY, true);
    t.setLetterSpacing(0.16f); t.setPadding(dp(10), dp(24), 0, dp(8)); return t; }

  private TextView label(String s) { 
    TextView t = text(s, 11, GREY, true);
    t.setLetterSpacing(0.12f); t.setPadding(dp(4), dp(14), 0, dp(8)); return t; }

  /**
   * Puts a 1dp divider before every row except the first, inset 58dp so it starts after the row's
   * icon.
   */
  private View group(View... rows) {
    LinearLayout g = new LinearLayout(this);
    g.setOrientation(LinearLayout.VERTICAL);
    g.setBackground(Neo.INSTANCE.raised(this, 24, PANEL));
    g.setPadding(dp(17), dp(14), dp(17), dp(14));
    for (int i = 0; i < rows.length; i++) {
      if (i > 0) { View d = new View(this); d.setBackgroundColor(LINEC);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
        lp.setMargins(dp(58), 0, 0, 0);
        g.addView(d, lp); }
      g.addView(rows[i], new LinearLayout.LayoutParams(-1, -2));
    }
    return g;
  }

  /**
   * Restyles the passed TextView in place (17sp, no padding or background) and puts it above a
   * small label.
   */
  private View statTile(TextView val, String lab) {
    LinearLayout t = new LinearLayout(this);
    t.setOrientation(LinearLayout.VERTICAL); t.setGravity(Gravity.CENTER);
    t.setPadding(dp(12), dp(14), dp(12), dp(14));
    t.setBackground(Neo.INSTANCE.raised(this, 18, CARD));
    val.setGravity(Gravity.CENTER); val.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    val.setPadding(0, 0, 0, 0); val.setBackground(null);
    t.addView(val); TextView lb = text(lab, 11, GREY, false); lb.setGravity(Gravity.CENTER);
    t.addView(lb); return t;
  }

  /**
   * Row layout: a round icon badge, a label that takes the free width, and a chevron; the whole
   * row takes the click.
   */
  private View menuRow(String emoji, String label, View.OnClickListener go) {
    LinearLayout r = new LinearLayout(this);
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(dp(2), dp(9), dp(4), dp(9));
    TextView ic = text(emoji, 17, ACCENT, true); ic.setGravity(Gravity.CENTER);
    ic.setBackground(Neo.INSTANCE.round(this, true, 1, PANEL));
    r.addView(ic, new LinearLayout.LayoutParams(dp(50), dp(50)));
    TextView lb = text(label, 15, INK, false); lb.setPadding(dp(10), 0, 0, 0);
    r.addView(lb, new LinearLayout.LayoutParams(0, -2, 1));
    r.addView(text("\u203A", 22, GREY, false));
    r.setOnClickListener(go);
    Neo.pressable(r, 0.97f);
    return r;
  }

  /** N segments, one active. consumer gets the tapped index. */
  private View segmented(String[] labels, int active, IntConsumer onPick) {
    // The active segment gets the accent glow and ACCENTINK text; the others use INK with no
    // background. onPick also fires for the active segment, so callers check for a change.
    LinearLayout row = new LinearLayout(this);
    row.setBackground(Neo.INSTANCE.inset(this, 22, PANEL));
    row.setPadding(dp(8), dp(8), dp(8), dp(8));
    for (int i = 0; i < labels.length; i++) {
      final int idx = i;
      final boolean on = (i == active);
      TextView b = text(labels[i], 13, on ? ACCENTINK : INK, true);
      b.setGravity(Gravity.CENTER); b.setSingleLine(true);
      if (on) b.setBackground(Neo.INSTANCE.glow(this, 16, ACCENT));
      b.setOnClickListener(v -> onPick.accept(idx));
      Neo.pressable(b, 0.95f);
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(0, dp(56), 1);
      row.addView(b, lp);
    }
    return row;
  }

  /** SeekBar in the app's own look: accent fill, round ringed thumb, muted track. */
  private void styleSlider(SeekBar bar) {
    // The track shade is chosen from Theme directly rather than from the palette statics.
    final int track = Theme.INSTANCE.getDark() ? 0xFF171A1E : 0xFFCDD4DF;
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(track); bg.setCornerRadius(dp(5)); bg.setSize(-1, dp(10));
    GradientDrawable fill = new GradientDrawable();
    fill.setColor(ACCENT); fill.setCornerRadius(dp(5)); fill.setSize(-1, dp(10));
    // The ClipDrawable shows fill in proportion to its level. Layer id android.R.id.progress lets
    // the SeekBar drive that level from its progress.
    ClipDrawable clip = new ClipDrawable(fill,
        Gravity.START, ClipDrawable.HORIZONTAL);
    LayerDrawable lay = new LayerDrawable(new Drawable[]{bg, clip});
    lay.setId(0, android.R.id.background); lay.setId(1, android.R.id.progress);
    bar.setProgressDrawable(lay);
    GradientDrawable thumb = new GradientDrawable();
    thumb.setShape(GradientDrawable.OVAL);
    thumb.setColor(Theme.INSTANCE.getDark() ? 0xFFEDF1F6 : 0xFFFFFFFF);
    thumb.setStroke(dp(4), ACCENT); thumb.setSize(dp(28), dp(28));
    bar.setThumb(thumb);
    // With a zero thumb offset, the 14dp side padding gives room for half of the 28dp thumb, so it
    // stays inside the bar at both ends.
    bar.setThumbOffset(0);
    bar.setSplitTrack(false);
    bar.setPadding(dp(14), 0, dp(14), 0);
  }

  private void confirmLogout() {
    // doLogout runs only when the driver confirms.
    Dialogs.confirmJ(this, "Do you want to log out?", "OK", "Cancel", true, this::doLogout);
  }

  /**
   * The server calls run best effort on io, and any failure is ignored so logout still goes ahead.
   * Services and local data are then cleared on the main thread.
   */
  private void doLogout() {
    final String id = driverId;
    io.execute(() -> {
      try { // best effort: show OFFLINE, stop receiving pushes, on the server too
        JSONObject s = new JSONObject(); s.put("driverId", id); s.put("isOnline", false); s.put("status", "OFFLINE");
        http("POST", "/api/driver/duty-status", s.toString());
        // Sends the sessionId from the saved session, or an empty string when none is saved.
        JSONObject t = new JSONObject(); t.put("driverId", id); t.put("sessionId", readSession() != null ? readSession().optString("sessionId","") : "");
        http("POST", "/api/driver/fcm-token/clear", t.toString());
      } catch (Exception ignored) {}
      ui.post(() -> {
        try { // stop the bubble and location services
          stopService(new Intent(NativeHomeActivity.this, FloatingBubbleService.class));
          stopService(new Intent(NativeHomeActivity.this, LocationService.class));
        } catch (Exception ignored) {}
        // WIPE the session and token; commit() writes synchronously.
        getSharedPreferences("CapacitorStorage", MODE_PRIVATE).edit()
            .remove("67_driver_session")
            .remove("CapacitorStorage.67_driver_session")
            .remove("67_app_token")
            .remove("67_driver_sid")
            .putBoolean("native_logged_out", true)
            .putBoolean("native_driver_online", false)
            .commit();
        // The session is already wiped, so login cannot fall straight back into this screen
        // through the session check.
        startActivity(new Intent(NativeHomeActivity.this, LoginActivity.class)); finish();
      });
    });
  }

  /**
   * Plain tappable text row with vertical padding.
   */
  private TextView menuItem(String label, View.OnClickListener go) {
    TextView b = text(label, 15, INK, false);
    b.setPadding(dp(4), dp(14), dp(4), dp(14)); b.setOnClickListener(go); return b;
  }

  private void setDrawer(boolean open) {
    // Recording the new state first lets the end action below see the latest request.
    if (open == drawerOpen) return; drawerOpen = open;
    if (open) drawerLayer.setVisibility(View.VISIBLE);
    // slide the panel, don't pop it (translationX -panelW = off-screen, 0 = open)
    panelHost.setLayerType(View.LAYER_TYPE_HARDWARE,null);
    panelHost.animate().translationX(open ? 0 : -panelW).setDuration(190)
        .withEndAction(() -> {
          panelHost.setLayerType(View.LAYER_TYPE_NONE,null);
          // Checked when the slide ends, so if the drawer was reopened meanwhile the layer stays
          // visible.
          if (!drawerOpen) drawerLayer.setVisibility(View.GONE);
        }).start();
    // the scrim fades while it slides
    scrim.animate().alpha(open ? 1f : 0f).setDuration(190).start();
    // pop the menu rows one after another as the drawer lands
    if (open && menuBody != null)
      for (int i = 0; i < menuBody.getChildCount(); i++)
        Neo.pop(menuBody.getChildAt(i), 60 + i * 35L);
  }
  @Override public void onBackPressed() {
    // Back closes an open drawer before anything else handles it.
    if (drawerOpen) setDrawer(false);
    else com.bradatec.driver.ui.Back.press(this);
  }

  /**
   * Offline shows bigStage and runs the dial. Online hides both, shows the slide track and turns
   * on the map.
   */
  private void paintToggle(boolean animate) {
    bigStage.setVisibility(online ? View.GONE : View.VISIBLE);
    onlineBar.setVisibility(online ? View.VISIBLE : View.GONE);
    statusTv.setVisibility(View.GONE); subTv.setVisibility(View.GONE);
    if (mapPanel != null) mapPanel.setActive(online);
    // Start the dial still when the system animator scale is 0.
    if (dial != null) {
      if (online) dial.stop();
      else { boolean still = false;
        // A global animator duration scale of exactly 0 starts the dial still; a failed read keeps
        // it animated.
        try { still = Settings.Global.getFloat(getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f; } catch (Throwable ignored) {}
        dial.start(still); }
    }
  }

  /**
   * Parses the days-left text; 0 or less turns the number and link red and changes the link to
   * "Recharge now". Text that is not a number, such as a dash, counts as not zero.
   */
  private void paintChip() {
    if (chipBg == null) return;
    boolean zero; try { zero = Integer.parseInt(passTv.getText().toString().trim()) <= 0; }
                  catch (Exception e) { zero = false; }
    passTv.setTextColor(zero ? 0xFFFF4D4D : ACCENT);
    chipGo.setText(I18n.tr(zero ? "Recharge now" : "Recharge plan"));
    chipGo.setTextColor(zero ? 0xFFFF4D4D : ACCENT);
  }

  // ── GO ONLINE/OFFLINE FLOW ───────────────────────────────────────────────
  private void onToggleTapped() {
    // Ignores taps while a duty change is still running.
    if (busy) return;
    boolean next = !online;
    // Going offline needs no permission.
    if (!next) { changeDuty(false); return; }
    if (!hasLocationPermission()) {
      // From API 33 on, the same request also asks to post notifications.
      String[] p = (Build.VERSION.SDK_INT >= 33)
          ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
          : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
      requestPermissions(p, REQ_PERMS);
    } else {
      changeDuty(true);
    }
  }

  @Override public void onRequestPermissionsResult(int rc, String[] perms, int[] gr) {
    super.onRequestPermissionsResult(rc, perms, gr);
    if (rc == REQ_PERMS) {
      // Only fine location is checked, so a driver who granted just coarse location gets the hint
      // instead.
      if (hasLocationPermission()) changeDuty(true);
      else showHint("Location permission is needed to receive rides.", null);
    }
  }

  private boolean hasLocationPermission() {
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Changes the screen before the server answers. The worker fills ok, err and go, then the main
   * thread commits or reverts.
   */
  private void changeDuty(boolean bringOnline) {
    busy = true; hideHint();
    online = bringOnline;                 // optimistic; revert on failure
    paintToggle(true);
    toggle.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    if (bringOnline) Chime.online(this); else Chime.offline(this);
    io.execute(() -> {
      String err = null; Class<?> go = null; boolean ok = true;
      try {
        if (!bringOnline) {
          // Before going offline, the profile is read; a rideStatus of ON_TRIP blocks the change.
          String[] prof = http("GET", "/api/driver/profile?driverId=" + Uri.encode(driverId), null);
          JSONObject pd = new JSONObject(prof[1]).optJSONObject("driver");
          if (pd != null && "ON_TRIP".equals(pd.optString("rideStatus"))) {
            err = "A ride is going on. You cannot go offline now."; ok = false;
          }
        }
        if (ok) {
          JSONObject o = new JSONObject();
          o.put("driverId", driverId); o.put("isOnline", bringOnline);
          o.put("status", bringOnline ? "AVAILABLE" : "OFFLINE");
          // Location is attached only when a cached fix exists.
          if (bringOnline) { Location loc = lastKnown();
            if (loc != null) { o.put("lat", loc.getLatitude()); o.put("lng", loc.getLongitude()); } }
          String[] r = http("POST", "/api/driver/duty-status", o.toString());
          int code = Integer.parseInt(r[0]);
          if (code < 200 || code >= 300) {
            ok = false;
            // An empty error body falls back to the default message.
            JSONObject body = r[1].isEmpty() ? new JSONObject() : new JSONObject(r[1]);
            err = body.optString("message", "Could not change your duty. Please try again.");
            // The hint shows the server's words and, if flagged, where to fix it.
            if (body.optBoolean("requireVerification")) go = VerifyActivity.class;
            else if (body.optBoolean("requireRecharge")) go = WalletActivity.class;
          }
        }
      } catch (Exception e) { ok = false; err = "No internet. Please try again."; }
      // Final copies so the lambda posted to the main thread can use them.
      final boolean fOk = ok; final String fErr = err; final Class<?> fGo = go;
      ui.post(() -> {
        busy = false;
        if (fOk) {
          // A verification hint left from before is cleared once duty changes.
          if (verifyHint) { hideHint(); verifyHint = false; }
          applyDuty(bringOnline); showSetupHint();
        } else {
          // Puts the toggle back to the state before the tap.
          online = !bringOnline; paintToggle(true);
          showHint(fErr == null ? "Could not change your duty." : fErr, fGo);
          // verification is needed: open that screen right away
          if (fGo == VerifyActivity.class)
            startActivity(new Intent(this, fGo));
        }
      });
    });
  }

  /**
   * Writes two duty flags to prefs. Online starts the location and bubble services in the
   * foreground. Offline stops the bubble but sends LocationService a duty=off start, and cancels
   * notification 777.
   */
  private void applyDuty(boolean on) {
    try {
      prefs.edit().putBoolean("native_driver_online", on)
          .putString("driver_persistent_online_state", on ? "true" : "false").apply();
      if (on) {
        startSvc(LocationService.class);
        startSvc(FloatingBubbleService.class);
      } else {
        stopService(new Intent(this, FloatingBubbleService.class));
        startService(new Intent(this, LocationService.class).putExtra("duty", "off"));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(777);
      }
    } catch (Exception ignored) {}
  }

  /**
   * From API 26 on, a background start must use startForegroundService.
   */
  private void startSvc(Class<?> svc) {
    try {
      Intent i = new Intent(this, svc);
      if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
    } catch (Exception ignored) {}
  }

  /**
   * Picks the newest cached fix across enabled providers without asking for a new one; any
   * exception, such as missing permission, returns null.
   */
  private Location lastKnown() {
    try {
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      Location best = null;
      for (String p : lm.getProviders(true)) {
        Location l = lm.getLastKnownLocation(p);
        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
      }
      return best;
    } catch (Exception e) { return null; }
  }

  // ── HELPERS ──────────────────────────────────────────────────────────────
  private void showHint(String msg, Class<?> go) {
    // Marks a verification hint so changeDuty and checkVerification later hide only that kind.
    verifyHint = (go == VerifyActivity.class);
    hintTv.setText(I18n.tr(msg) + (go != null
        ? "\n" + (I18n.isHindi(this) ? "\u0906\u0917\u0947 \u092C\u0922\u093C\u0928\u0947 \u0915\u0947 \u0932\u093F\u090F \u092F\u0939\u093E\u0901 \u0926\u092C\u093E\u090F\u0901\u0964" : "Tap here to continue.") : ""));
    hintTv.setVisibility(View.VISIBLE);
    // The hint is clickable only when it has a target screen.
    hintTv.setOnClickListener(go != null ? v -> startActivity(new Intent(this, go)) : null);
  }
  private void hideHint() { hintTv.setVisibility(View.GONE); hintTv.setOnClickListener(null); }

  /** After going ONLINE, prompt the two riskiest setup gaps (overlay, battery). */
  private void showSetupHint() {
    // Shows at most one setup hint: the overlay permission first, then battery optimisation.
    if (busy || !online) return;
    if (!Settings.canDrawOverlays(this)) {
      hintTv.setText("Allow \"Display over other apps\" so the floating button works. Tap here.");
      hintTv.setVisibility(View.VISIBLE);
      hintTv.setOnClickListener(v -> { try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {} });
      return;
    }
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
      hintTv.setText("Set battery to \"No restrictions\" so rides are not missed. Tap here.");
      hintTv.setVisibility(View.VISIBLE);
      hintTv.setOnClickListener(v -> { try { startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {} });
      return;
    }
    // When both are set, any hint showing is cleared.
    hideHint();
  }

  private void recoverPendingOffer() {
      io.execute(() -> {
          try {
            // The timestamp query parameter makes each request URL unique.
            String[] rr = http("GET", "/api/driver/current-pending-offer?driverId=" + Uri.encode(driverId)
                + "&t=" + System.currentTimeMillis(), null);
              JSONObject d = new JSONObject(rr[1]);
              final JSONObject off = d.optJSONObject("offer");
              // Delivery happens on the main thread, where OfferCenter's listener redraws the
              // cards.
              if (d.optBoolean("success") && off != null)
                ui.post(() -> OfferCenter.deliver(NativeHomeActivity.this, off));
          }
          catch (Exception ignored) {
          }
      });
  }

  /**
   * Asks the server whether this driver may go online. If cleared, it removes a verification hint;
   * if not, it shows the server's message linked to VerifyActivity.
   */
  private void checkVerification() {

      io.execute(() -> {

          try {
            String[] rr = http("GET", "/api/driver/verification-status/" + Uri.encode(driverId), null);
              JSONObject d = new JSONObject(rr[1]);
              if (!d.optBoolean("success")) return;

              if (d.optBoolean("canGoOnline")) {
                  // CLEARED: remove the hint only if it was the verification one.
                  ui.post(() -> { if (verifyHint) { hideHint(); verifyHint = false; } });
                  return;
              }

              String msg = d.optString("message", "Verification needed.");

              ui.post(() -> {
                  // Shows nothing if the screen was never built or the driver is already online.
                  if (toggleTv == null || online) return;
                  showHint(msg, VerifyActivity.class);
              });

          }
          catch (Exception e) {
          }

      });

  }

  /**
   * Checks verification, then looks for an active ride. If one is found, it opens the ride screen
   * and skips the profile; otherwise it loads the selfie and drawer stats.
   */
  private void refreshProfile() {
    checkVerification();
    io.execute(() -> {
      try {
        String[] a = http("GET", "/api/driver/active-ride?driverId=" + Uri.encode(driverId), null);
        // A status code that starts with "2" counts as success.
        if (a[0].startsWith("2") && new JSONObject(a[1]).optBoolean("hasActiveRide", false)) {
          ui.post(() -> startActivity(new Intent(this, ActiveRideActivity.class)));
          return;
        }
        String[] p = http("GET", "/api/driver/profile?driverId=" + Uri.encode(driverId), null);
        if (p[0].startsWith("2")) {
          JSONObject d = new JSONObject(p[1]).optJSONObject("driver");
          if (d != null) {
            // The selfie photo into the avatar ring.
            JSONObject dd = d.optJSONObject("documents");
            String ph = dd != null ? dd.optString("selfiePhoto", "") : "";
            // The photo download runs here on the io thread, and only the bitmap is handed to the
            // main thread.
            Bitmap bm = Selfie.fetch(this, ph);
            if (bm != null) ui.post(() -> { avatarBmp = bm;
              if (avatarImg != null) avatarImg.setImageBitmap(bm); });
            ui.post(() -> {
              if (toggleTv == null) return;
              // Rating shows one decimal and defaults to 5.0 when missing.
              rateTv.setText("\u2B50 " + String.format(Locale.US, "%.1f", d.optDouble("rating", 5.0)));
              // The tax wallet balance is rounded to whole rupees.
              taxTv.setText("\u20B9" + Math.round(d.optDouble("govtTaxWalletBalance", 0)));
              passTv.setText(daysLeft(d.optString("dutyPassExpiry", "")));
              paintChip();
              String nm = d.optString("name", ""); if (!nm.isEmpty()) nameTv.setText(nm);
            });
          }
        }
      } catch (Exception ignored) {}
    });
  }

  /**
   * Turns an ISO-like UTC expiry into days left. For example, 1.2 days shows as 2 and a past date
   * as 0; missing or "null" gives "0", and a parse error gives a dash.
   */
  private String daysLeft(String expiry) {
    try {
      if (expiry == null || expiry.length() < 10 || "null".equals(expiry)) return "0";
      java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
      f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
      // A date-only value such as 2-part "yyyy-MM-dd" is padded to midnight UTC; longer strings
      // are cut to seconds.
      String s = expiry.length() >= 19 ? expiry.substring(0,19) : expiry + "T00:00:00";
      long diff = f.parse(s).getTime() - System.currentTimeMillis();
      return String.valueOf(Math.max(0, (long) Math.ceil(diff / 86400000.0)));
    } catch (Exception e) { return "—"; }
  }

  /**
   * Returns {status code as text, body}. For 400 and above it reads the error stream, joins lines
   * without newlines, and lets network errors throw to the caller.
   */
  private String[] http(String method, String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("https://driver.ridewell.example" + path).openConnection();
    c.setRequestMethod(method); c.setConnectTimeout(8000); c.setReadTimeout(12000);
    c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
    // NativeAuth adds the request's auth headers before it is sent.
    NativeAuth.apply(c, this);
    if (body != null) { c.setDoOutput(true); OutputStream os = c.getOutputStream(); os.write(body.getBytes("UTF-8")); os.close(); }
    int code = c.getResponseCode();
    // getErrorStream may return null, which is why the read is guarded below and leaves an empty
    // body.
    InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
    StringBuilder sb = new StringBuilder();
    if (is != null) {
      BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
      String line; while ((line = br.readLine()) != null) sb.append(line);
      br.close();
    }
    c.disconnect();
    return new String[]{ String.valueOf(code), sb.toString() };
  }

}
