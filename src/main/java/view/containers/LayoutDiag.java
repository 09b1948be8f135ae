/*
 * Collects per-period counts of layouts, draws and measures for one attached view tree and logs
 * them every 30 seconds, along with the most frequent callers of requested() and the views found
 * dirty before and during each draw. attach() registers view-tree listeners that fill static
 * counters and maps. report() reads those, logs them, clears them and posts itself again. At high
 * draw rates it also lists running animations and the next-frame callback queues, and it can start
 * an 8-second main-thread stack sampler. attach(), measured() and requested() do nothing unless
 * on() returns true.
 */
package view.containers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"CatchMayIgnoreException", "LambdaBodyCanBeCodeBlock", "ResultOfMethodCallIgnored"})
public final class LayoutDiag {

  private LayoutDiag() {
  }

  public static final String TAG = "LayoutDiag";
  // Interval between reports. Rates are computed from the elapsed time since the last report, so a
  // late run still gives per-second figures.
  private static final long PERIOD_MS = 30_000L;

  // Gate for every entry point. While it returns false, no listeners are registered and no reports
  // are posted.
  public static boolean on() {
    return false;
  }

  // Counters for the current period, reset by report() after each log line.
  private static int layouts, draws, measures;
  private static long since;
  // The single watched view. Being non-null also marks that attach() has already run.
  private static View root;
  // Caller label to count, filled by requested(). Only the top 8 are logged.
  private static final Map<String, Integer> requesters = new HashMap<>();
  // Posts report() to the main looper, so it runs on the same thread as the view-tree listeners
  // that fill these plain maps.
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /** One-shot attach. */
  static void attach(View panel) {
    // A second attach, even with a different panel, is ignored, so only the first tree is ever
    // watched.
    if (!on() || root != null) return;
    root = panel;
    since = SystemClock.elapsedRealtime();
    ViewTreeObserver vto = panel.getViewTreeObserver();
    vto.addOnDrawListener(() -> {
      draws++;
      // Once the frame is done, views that are dirty now but were not dirty
      // before the draw were dirtied during it.
      panel.post(() -> {
        // Runs after the current frame finishes. A view counts as dirtied during the draw if it is
        // dirty now, was clean at pre-draw, and has no direct child in the same set. For example,
        // a TextView that was clean before the draw and dirty afterwards adds one to its path in
        // duringDraw.
        try {
          // stale is reused and also read by collectDirty at the next pre-draw, so views still
          // dirty after a frame are not counted as redrawn in the next one.
          stale.clear();
          snapshotDirty(panel.getRootView(), stale);
          for (View v : stale)
            if (!beforeDraw.contains(v) && !hasDirtyChildIn(v, stale))
              bump(duringDraw, path(v));
          nextFrameQueue();
        } catch (Throwable ignored) {
        }
      });
    });
    // Must return true: returning false from a pre-draw listener cancels the draw.
    vto.addOnPreDrawListener(() -> {
      try {
        beforeDraw.clear();
        snapshotDirty(panel.getRootView(), beforeDraw);
        // count the deepest dirty views about to be redrawn
        collectDirty(panel.getRootView());
      } catch (Throwable ignored) {
      }
      return true;
    });
    vto.addOnGlobalLayoutListener(() -> layouts++);
    // First report after one period. report() reposts itself from then on.
    MAIN.postDelayed(LayoutDiag::report, PERIOD_MS);
  }

  static void measured() {
    if (on()) measures++;
  }

  // ── enabled only when on() ─────────────────────────────────────────────

  private static final Map<String, Integer> dirty = new HashMap<>();
  // Identity-based sets, so views are compared by reference and not by equals().
  private static final Set<View> stale = Collections.newSetFromMap(new IdentityHashMap<>());
  private static final Set<View> beforeDraw = Collections.newSetFromMap(new IdentityHashMap<>());
  // Path to number of frames in which that view became dirty while drawing.
  private static final Map<String, Integer> duringDraw = new HashMap<>();
  private static final Map<String, Integer> queued = new HashMap<>();

  /** Counts the deepest dirty views that are not in {@code stale}.
   *  Returns whether v or any view below it is such a view. */
  private static boolean collectDirty(View v) {
    // Children are visited first. For example, if a FrameLayout and its child TextView are both
    // dirty and not in stale, only the TextView's path is counted, and the FrameLayout just
    // returns true. A dirty view that is in stale is not counted and returns only its children's
    // result.
    boolean stalled = false;
    if (v instanceof ViewGroup vg)
      for (int i = 0; i < vg.getChildCount(); i++)
        stalled |= collectDirty(vg.getChildAt(i));
    if (v.isDirty() && !stale.contains(v)) {
      if (!stalled) {
        String p = path(v);
        Integer n = dirty.get(p);
        dirty.put(p, n == null ? 1 : n + 1);
      }
      return true;
    }
    return stalled;
  }

  /** Records what is queued on the Choreographer's callback queues, naming
   *  the views behind pending invalidate-on-animation runnables. */
  private static void nextFrameQueue() {
    // Reads the Choreographer's private callback queues by reflection. Any missing field or cast
    // failure ends in the outer catch, which records a single "queue?" entry with the exception
    // name and message.
    try {
      Choreographer cg = Choreographer.getInstance();
      Field cqf = Choreographer.class.getDeclaredField("mCallbackQueues");
      cqf.setAccessible(true);
      Object[] queues = (Object[]) cqf.get(cg);
      for (int i = 0; i < queues.length; i++) {
        Object q = queues[i];
        Field ff = q.getClass().getDeclaredField("mHead");
        ff.setAccessible(true);
        // These field handles are looked up from the first record that needs them and reused for
        // the rest of the list. ncf is set in the body before the loop update first reads it.
        Field ncf = null, af = null;
        for (Object c = ff.get(q); c != null; c = ncf.get(c)) {
          if (af == null) { af = c.getClass().getDeclaredField("action"); af.setAccessible(true); }
          Object a = af.get(c);
          String ac = a == null ? "null" : a.getClass().getName();
          // For invalidate runnables, each pending view is counted separately, for both whole-view
          // and rect entries. A reflective failure here is counted under the action class plus the
          // exception name. Any other action is labelled by its queue index, e.g. "q0 ...".
          if (ac.contains("InvalidateOnAnimationRunnable"))
            try {
              Field vf = a.getClass().getDeclaredField("mViews");
              vf.setAccessible(true);
              for (Object view : (List<?>) vf.get(a))
                bump(queued, "invalidateOnAnimation " + path((View) view));
              Field rf = a.getClass().getDeclaredField("mViewRects");
              rf.setAccessible(true);
              for (Object info : (List<?>) rf.get(a)) {
                Field tf = info.getClass().getDeclaredField("target");
                tf.setAccessible(true);
                bump(queued, "invalidateRectOnAnimation " + path((View) tf.get(info)));
              }
            } catch (Throwable t) {
              bump(queued, ac + "?" + t.getClass().getSimpleName());
            }
          else
            bump(queued, "q" + i + " " + ac);
          if (ncf == null) { ncf = c.getClass().getDeclaredField("next"); ncf.setAccessible(true); }
        }
      }
    } catch (Throwable t) {
      bump(queued, "queue?" + t.getClass().getSimpleName() + ":" + t.getMessage());
    }
  }

  /** Samples main-thread stacks and dispatched message labels for 8s. */
  private static void sampleMainThread() {
    // The volatile flag ensures only one sampler runs at a time. The sampler thread clears it when
    // it finishes.
    if (sampling) return;
    sampling = true;
    var stacks = new ConcurrentHashMap<String, Integer>();
    var msgs = new ConcurrentHashMap<String, Integer>();
    var main = Looper.getMainLooper().getThread();
    // Counts only dispatch lines. Hex hashes in braces, @hash suffixes and a trailing ": number"
    // are stripped so that repeats of the same handler and callback group together. Keys are
    // capped at 160 characters. This merge runs on the main thread while the sampler thread later
    // reads the map, hence the concurrent maps.
    Looper.getMainLooper().setMessageLogging(m -> {
      if (!m.startsWith(">>>>> Dispatching")) return;
      m = m.replaceAll("\\{[0-9a-f]+\\}", "").replaceAll("@[0-9a-f]+", "").replaceAll(": -?\\d+$", "");
      msgs.merge(m.length() > 160 ? m.substring(0, 160) : m, 1, Integer::sum);
    });
    // Polls the main thread's stack for 8 seconds, sleeping 3 ms between samples.
    new Thread(() -> {
      long end = SystemClock.uptimeMillis() + 8_000L;
      int n = 0;
      while (SystemClock.uptimeMillis() < end) {
        var st = main.getStackTrace();
        n++;
        // the caller of scheduleTraversals, with repeated frames collapsed
        for (int i = 0; i < st.length; i++)
          if ("scheduleTraversals".equals(st[i].getMethodName())) {
            // Example: if the three frames above scheduleTraversals are all requestLayout, then
            // top is "requestLayout", j ends at i+3, and the key begins "CALLER requestLayout x3
            // <- ". It continues with the next 14 frames as Class.method:line joined by " < ",
            // with no separator after the last one.
            var key = new StringBuilder("CALLER ");
            // walk down while the same method repeats
            int j = i + 1;
            String top = j < st.length ? st[j].getMethodName() : "";
            while (j + 1 < st.length && st[j + 1].getMethodName().equals(top)) j++;
            key.append(top).append(" x").append(j - i).append(" <- ");
            j++;
            for (int k = j; k < Math.min(st.length, j + 14); k++) {
              var c = st[k].getClassName();
              key.append(c.substring(c.lastIndexOf('.') + 1)).append('.')
                .append(st[k].getMethodName()).append(':').append(st[k].getLineNumber())
                .append(k < j + 13 ? " < " : "");
            }
            stacks.merge(key.toString(), 1, Integer::sum);
            break;
          }
        // first three app frames, prefixed with the framework frame the
        // topmost of them called into
        StringBuilder caller = new StringBuilder();
        // Scanning from the innermost frame, framework frames seen before the first app frame
        // overwrite hookFrame. It ends up as the framework method that the topmost app frame
        // called. sees only checks frames up to the third app frame, where the loop breaks.
        String hookFrame = null;
        String above; int d = 0;
        boolean sees = false;
        for (var f : st) {
          var cls = f.getClassName();
          if (cls.contains("scheduleTraversals") || f.getMethodName().equals("scheduleTraversals"))
            sees = true;
          if (cls.startsWith("android.") || cls.startsWith("androidx.") || cls.startsWith("java.")
              || cls.startsWith("com.android.") || cls.startsWith("com.google.") || cls.startsWith("dalvik.")
              || cls.startsWith("libcore.") || cls.startsWith("sun.")) {
            if (d == 0) hookFrame = cls.substring(cls.lastIndexOf('.') + 1) + "." + f.getMethodName();
            continue; }
          if (d == 0 && hookFrame != null) caller.append('[').append(hookFrame).append("] ");
          caller.append(cls.substring(cls.lastIndexOf('.') + 1)).append('.')
            .append(f.getMethodName()).append(':').append(f.getLineNumber()).append(d < 2 ? " < " : "");
          if (++d == 3) break;
        }
        above = caller.toString();
        // If no app frame was found, a sample is kept only when scheduleTraversals appeared, and
        // it is labelled with the outermost framework frame.
        if (d > 0)
          stacks.merge((sees ? "SCHEDULE " : "") + above, 1, Integer::sum);
        else if (sees)
          stacks.merge("SCHEDULE (framework only) " + hookFrame, 1, Integer::sum);
        // The 3 ms sleep caps the run at about 2,666 samples. n reports how many were actually
        // taken.
        try { Thread.sleep(3); } catch (InterruptedException ignored) { }
      }
      // Turns off message logging before the counts are logged, which ends message capture.
      Looper.getMainLooper().setMessageLogging(null);
      Log.i(TAG, "mainSamples=" + n + " appStacks: " + top(stacks, 14));
      Log.i(TAG, "mainMessages: " + top(msgs, 12));
      sampling = false;
    }, "LayoutDiagSampler").start();
  }
  // Sorts entries by descending count and joins the first k as key=count, separated by " ;; ". An
  // empty map gives an empty string.
  private static String top(Map<String, Integer> m, int k) {
    var list = new ArrayList<>(m.entrySet());
    list.sort((a, b) -> b.getValue() - a.getValue());
    var sb = new StringBuilder();
    for (int i = 0; i < Math.min(k, list.size()); i++)
      sb.append(i == 0 ? "" : " ;; ").append(list.get(i).getKey()).append('=').append(list.get(i).getValue());
    return sb.toString();
  }
  private static volatile boolean sampling;

  // Increments a count. It is called only from main-thread code, which is why plain HashMaps are
  // used.
  private static void bump(Map<String, Integer> m, String k) {
    Integer n = m.get(k);
    m.put(k, n == null ? 1 : n + 1);
  }

  // Walks the tree in pre-order and adds every dirty view, parents included, to the set.
  private static void snapshotDirty(View v, Set<View> out) {
    if (v.isDirty()) out.add(v);
    if (v instanceof ViewGroup vg)
      for (int i = 0; i < vg.getChildCount(); i++)
        snapshotDirty(vg.getChildAt(i), out);
  }

  /** Whether a direct child of v is in the set, so only the deepest is counted. */
  private static boolean hasDirtyChildIn(View v, Set<View> set) {
    // Checks direct children only, so a view whose only dirty descendants are grandchildren still
    // counts.
    if (!(v instanceof ViewGroup vg)) return false;
    for (int i = 0; i < vg.getChildCount(); i++)
      if (set.contains(vg.getChildAt(i))) return true;
    return false;
  }

  /** The view, its visibility and up to three ancestors. */
  private static String path(View v) {
    // Example output: "TextView#title[gone] < LinearLayout < FrameLayout#content < ...". The walk
    // stops after three ancestors or at the first parent that is not a View.
    var sb = new StringBuilder(describe(v));
    if (v.getVisibility() == View.INVISIBLE) sb.append("[invisible]");
    else if (v.getVisibility() == View.GONE) sb.append("[gone]");
    ViewParent p = v.getParent();
    for (int i = 0; i < 3 && p instanceof View; i++, p = p.getParent())
      sb.append(" < ").append(describe(p));
    return sb.toString();
  }

  // ─── text shaping via Minikin stats ────────────────────────
  private static native String minikinStats();
  private static boolean nativeLoaded;
  // Loads the native library on first success only, so a failed load is retried at the next
  // report. Parses "Hit ratio: hits/total" and reports total requests with a rate from the
  // previous reading. For example, 1200 then 1500 over 30 s gives "+10/s". With no earlier reading
  // it shows "?". With no match it returns the flattened dump instead.
  private static String textLayouts(float secs) {
    try {
      if (!nativeLoaded) { System.loadLibrary("layoutdiag"); nativeLoaded = true; }
      String dump = minikinStats();
      long n = -1, hits = -1;
      var m = Pattern.compile("Hit ratio: (-?\\d+)/(-?\\d+)").matcher(dump);
      if (m.find()) { hits = Long.parseLong(m.group(1)); n = Long.parseLong(m.group(2)); }
      else return "minikin=" + dump.replace('\n', ' ').trim();
      String rate = lastRequests < 0 ? "?" : String.format(Locale.ROOT, "%.0f", (n - lastRequests) / secs);
      lastRequests = n;
      return "textLayouts=" + n + " (+" + rate + "/s) hits=" + hits;
    } catch (Throwable t) {
      return "minikin=" + t.getClass().getSimpleName() + ": " + t.getMessage();
    }
  }
  // -1 means no earlier reading.
  private static long lastRequests = -1;

  // ─── were there actually any animations?  ──────────────────
  /** Lists the frame callbacks registered with AnimationHandler: property
   *  and target for ObjectAnimators, listener classes for other
   *  ValueAnimators; then view animations, spinners and running drawables
   *  found in the tree. */
  private static String animating(View root) {
    var sb = new StringBuilder();
    try {
      Class<?> ah = Class.forName("android.animation.AnimationHandler");
      Object h = ah.getMethod("getInstance").invoke(null);
      Field cf = ah.getDeclaredField("mAnimationCallbacks");
      cf.setAccessible(true);
      @SuppressWarnings("unchecked")
      var list = new ArrayList<>((List<Object>) cf.get(h));
      for (Object a : list) {
        if (a == null) continue;
        String d = a.getClass().getSimpleName();
        if (a instanceof ObjectAnimator oa)
          d = "OA " + oa.getPropertyName() + " on " + describe(oa.getTarget());
        else if (a instanceof ValueAnimator va)
          d = "VA" + listeners(va);
        sb.append(sb.length() == 0 ? "" : "; ").append(d);
      }
    } catch (Throwable t) {
      sb.append("animators?").append(t.getClass().getSimpleName());
    }
    // view Animations, spinners and animated drawables are not on that list
    walkAnimating(root, sb);
    return sb.toString();
  }
  // Private update listeners are read by reflection, and a failure there is ignored so the public
  // listeners are still listed, e.g. "[a.B c.D ]".
  private static String listeners(ValueAnimator va) {
    var sb = new StringBuilder("[");
    try {
      Field uf = ValueAnimator.class.getDeclaredField("mUpdateListeners");
      uf.setAccessible(true);
      Object u = uf.get(va);
      if (u instanceof List<?> ul) for (Object l : ul) sb.append(l.getClass().getName()).append(' ');
    } catch (Throwable t) { }
    var ls = va.getListeners();
    if (ls != null) for (Object l : ls) sb.append(l.getClass().getName()).append(' ');
    return sb.append(']').toString();
  }

  /** Type, resource id and shown state of a view, or the type of anything else. */
  private static String describe(Object o) {
    // A resource lookup failure leaves the id empty. "(hidden)" is added when the view is not
    // shown.
    if (!(o instanceof View v)) return o == null ? "null" : o.getClass().getSimpleName();
    String id = "";
    try {
      if (v.getId() != View.NO_ID) id = "#" + v.getResources().getResourceEntryName(v.getId());
    } catch (Exception e) { }
    return v.getClass().getSimpleName() + id + (v.isShown() ? "" : "(hidden)");
  }

  private static void walkAnimating(View v, StringBuilder sb) {
    // Hidden views end the walk for their whole subtree, since isShown() is false for every
    // descendant of a hidden view.
    if (!v.isShown()) return;
    var anim = v.getAnimation();
    if (anim != null && anim.hasStarted() && !anim.hasEnded()) {
      sb.append("; anim ").append(anim.getClass().getSimpleName()).append(" on ").append(describe(v));

    }
    // indeterminate progress bars
    if (v instanceof ProgressBar pb && pb.isIndeterminate())
      sb.append("; spinner ").append(describe(v));
    // running Animatable backgrounds and image drawables
    for (Drawable d : new Drawable[]{ v.getBackground(),
      v instanceof ImageView iv ? iv.getDrawable() : null })
      if (d instanceof Animatable a && a.isRunning())
        sb.append("; drawable ").append(d.getClass().getSimpleName()).append(" on ").append(describe(v));
    if (v instanceof ViewGroup vg) for (int i = 0; i < vg.getChildCount(); i++) walkAnimating(vg.getChildAt(i), sb);
  }

  /** Shown, selected TextViews ellipsized as marquee. */
  private static void marquees(View v, StringBuilder sb) {
    // Each match is written as "id(textLength)", with "?" when there is no id or the lookup fails.
    if (v instanceof TextView tv && tv.isShown()
      && tv.getEllipsize() == android.text.TextUtils.TruncateAt.MARQUEE && tv.isSelected()) {
      String id = "?";
      try { if (tv.getId() != View.NO_ID) id = tv.getResources().getResourceEntryName(tv.getId()); } catch (Exception e) { }
      sb.append(sb.length() == 0 ? "" : ",").append(id).append('(').append(tv.getText().length()).append(')');
    }
    if (v instanceof ViewGroup vg) for (int i = 0; i < vg.getChildCount(); i++) marquees(vg.getChildAt(i), sb);
  }

  // out[0] counts every TextView, including subclasses. out[1] counts only the shown ones.
  private static void countText(View v, int[] out) {
    if (v instanceof TextView) {
      out[0]++;
      if (v.isShown()) out[1]++;
    }
    if (v instanceof ViewGroup vg)
      for (int i = 0; i < vg.getChildCount(); i++)
        countText(vg.getChildAt(i), out);
  }

  private static void report() {
    try {
      long now = SystemClock.elapsedRealtime();
      // Elapsed time is floored at 1 ms so the divisions below never divide by zero. For example,
      // 30,000 ms gives 30.0.
      float secs = Math.max(1, now - since) / 1000f;
      int[] counts = new int[]{ 0, 0 };
      if (root != null) countText(root.getRootView(), counts);
      var sorted = new ArrayList<>(requesters.entrySet());
      sorted.sort((a, b) -> b.getValue() - a.getValue());
      var top = new StringBuilder();
      for (int i = 0; i < Math.min(8, sorted.size()); i++)
        top.append(i == 0 ? "" : ", ").append(sorted.get(i).getKey()).append('=').append(sorted.get(i).getValue());
      var marq = new StringBuilder();
      if (root != null) marquees(root.getRootView(), marq);
      Log.i(TAG, String.format(Locale.ROOT,
        "secs=%.0f %s measures=%d (%.2f/s) layouts=%d draws=%d (%.1f/s) textViews=%d shown=%d marquees=[%s] requesters: %s",
        secs, textLayouts(secs), measures, measures / secs, layouts, draws, draws / secs, counts[0], counts[1], marq, top));
      { float sd = draws / secs;
        // Details are logged only above 20 draws per second. For example, 900 draws in 30 s is
        // 30/s, which qualifies.
        if (root != null && sd > 20) {
          var hot = new ArrayList<>(dirty.entrySet());
          hot.sort((a, b) -> b.getValue() - a.getValue());
          var sb = new StringBuilder();
          for (int i = 0; i < Math.min(14, hot.size()); i++)
            sb.append(i == 0 ? "" : " ;; ").append(hot.get(i).getKey()).append('=').append(hot.get(i).getValue());
          Log.i(TAG, "animating: " + animating(root.getRootView()) + " | redrawn: " + sb);
          Log.i(TAG, "duringDraw: " + top(duringDraw, 10));
          Log.i(TAG, "nextFrame: " + top(queued, 12));
          // Samples the main thread only when the tree redraws more than 50 times per second with
          // no measure passes at all in the period.
          if (measures == 0 && sd > 50) sampleMainThread();
        }
      // The dirty, duringDraw and queued maps are cleared every period, whether or not they were
      // logged, so each report covers only its own period.
      dirty.clear(); duringDraw.clear(); queued.clear(); }
      layouts = 0; draws = 0; measures = 0; requesters.clear(); since = now;
    } catch (Throwable t) {
      Log.w(TAG, "report", t);
    }
    // Posted outside the try, so an exception in one report does not stop later ones.
    MAIN.postDelayed(LayoutDiag::report, PERIOD_MS);
  }

  static void requested() {
    // Skips the framework, this class and SlidingUpPanelLayout, and records the first remaining
    // frame. If every frame is skipped, the caller stays "?".
    if (!on()) return;
    var st = new Throwable().getStackTrace();
    String caller = "?";
    for (var f : st) {
      String cls = f.getClassName();
      if (cls.startsWith("android.") || cls.startsWith("androidx.")
        || cls.startsWith("java.") || cls.startsWith("com.android.")
        || cls.startsWith("com.google.android.material")
        || cls.startsWith(LayoutDiag.class.getName())
        || cls.startsWith(view.containers.SlidingUpPanelLayout.class.getName())) continue;
      // first frame outside the framework, this class and the panel
      int dot = cls.lastIndexOf('.');
      // Short class name, method and line, e.g. "MainActivity.onScroll:120".
      caller = cls.substring(dot + 1) + "." + f.getMethodName() + ":" + f.getLineNumber();
      break;
    }
    Integer k = requesters.get(caller);
    requesters.put(caller, k == null ? 1 : k + 1);
  }
}
