/*
 * Shows a browser for one kind of title ("m" for movies, otherwise shows): a rotating hero banner
 * above a vertical RecyclerView of shelves, where each shelf is a horizontal RecyclerView of
 * cards. open() loads the home payload and the category list in the background, then builds
 * heroItems and the Shelf list in data and starts the self-reposting rotate loop. Category shelves
 * fetch their items page by page through loadMore when they are bound or scrolled. On TV the hero
 * is pinned behind the shelves, D-pad up/down is handled by moveRow, focusRow and focusIn, and
 * watchJumps puts focus back if it lands on another card. On touch screens the hero becomes the
 * first shelf row and reacts to swipes and taps, and async results are checked against heroFor or
 * list identity before they change any view.
 */
package tv.bigtime.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/*
 * Patterns and sizes for the movie and show browser. The MOOD_ patterns are tested against
 * lower-cased category names, and a partial match puts a category in that mood. TITLE_NOISE
 * strips quality tags and bracketed notes, with the spaces before them, from shelf titles.
 * heroH is the hero's height on a TV, the same size as the details page backdrop.
 */
internal val MOOD_FEEL_GOOD = Regex("comed|famil|kids|child|animat|cartoon|romanc|romantic|musical|feel.?good")

internal val MOOD_THRILLING = Regex("action|thrill|adventur|crime|\\bwar\\b|spy|heist|martial|western|suspense")

internal val MOOD_SCARY = Regex("horror|scary|terror|slasher|zombie|supernatural|paranormal|halloween")

internal val MOOD_MIND_BENDING = Regex("sci.?fi|science.?fiction|fantasy|myster|psycholog|mind")

internal val MOOD_REAL_STORIES = Regex("docu|biograph|biopic|true.?(story|stories|crime)|histor|nature")

internal val TITLE_NOISE = Regex("^\\s*\\b(hd|fhd|uhd|4k|sd|hevc|h265)\\b\\s*|\\s*\\b(hd|fhd|uhd|4k|sd|hevc|h265)\\b|\\s*\\[[^\\]]*]|\\s*\\([^)]*\\)", RegexOption.IGNORE_CASE)

/** Smaller of 75% of the screen height and 60% of its width, in px. */
internal fun heroH(ctx: Context): Int {
    val dm = ctx.resources.displayMetrics
    return minOf((dm.heightPixels * 0.75f).toInt(), (dm.widthPixels * 0.6f).toInt())
}

// Movies or TV shows browser: a rotating hero above rows of poster shelves.
class VodBrowseView(ctx: Context, val kind: String, private val host: VodHost) : FrameLayout(ctx) {
    /**
     * Set once open() has filled data; stale() clears it, and so does a load that finds an empty
     * catalogue, so that the next open() fetches again.
     */
    private var built = false
    private var compact = false
    /**
     * True while open()'s background request is in flight, so overlapping open() or prefetch()
     * calls do nothing.
     */
    private var fetching = false
    /**
     * Last seen value of "the TV hero buttons hold focus"; only a change of this value restarts
     * the rotation clock.
     */
    private var heroHeld = false
    /**
     * Index into heroItems of the hero drawn by showHero; step() moves it with wrap-around, and
     * open() resets it to 0.
     */
    private var heroIdx = 0
    /**
     * Key code of the most recent ACTION_DOWN, read by watchJumps to tell whether focus moved
     * after an up/down press.
     */
    private var lastKey = KeyEvent.KEYCODE_UNKNOWN
    /**
     * Uptime of the last successful focusIn placement; watchJumps only corrects focus within 1500
     * ms of it.
     */
    private var lastMoveAt = 0L
    /**
     * Held weakly so that a recycled or detached card is not kept alive; watchJumps checks that it
     * is still attached and shown before reusing it.
     */
    private var lastTarget: WeakReference<View>? = null
    /**
     * Created on the first openLibrary() call and reused after that.
     */
    private var library: LibraryView? = null
    /**
     * Display name of the chosen mood pill, or null for "All"; category shelves whose names do not
     * match it through moodOf are hidden.
     */
    private var mood: String? = null
    private var moving = false     // a row scroll is settling; held keys wait for it
    @Volatile private var pendingPreview: VodItem? = null
    /**
     * Screen-space bottom edge of the picture-in-picture window, set by pipSpace.
     */
    private var pipBottom = 0
    /**
     * Width of the picture-in-picture window; 0 means there is none, and pipClear then returns 0.
     */
    private var pipW = 0
    private var placing = false    // our own focus placement must not be "corrected" by watchJumps
    private var plotAnim: ValueAnimator? = null
    /**
     * Called when up is pressed while the hero holds focus; if it is null, moveRow reports the key
     * as not handled.
     */
    var upFromHero: (() -> Unit)? = null
    /**
     * Lets open() call focusFirst() once the rows exist.
     */
    private var wantFocus = false  // focusFirst() was asked for before the rows existed

    private val isTv: Boolean = isTv(ctx)
    /**
     * Touch devices narrower than 600dp get the stacked phone layout, with the text over the
     * bottom of the art and no left scrim.
     */
    private val narrow = !isTv && ctx.resources.configuration.screenWidthDp < 600
    private val heroBox = FrameLayout(ctx)
    private val heroImg = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
    private val heroBadge = ctx.label(12f, Col.FOCUS_TEXT, true).apply {
        setPadding(dp(ctx, 9), dp(ctx, 3), dp(ctx, 9), dp(ctx, 3)); background = rounded(Col.FOCUS, dpf(ctx, 5f)) }
    private val heroTitle = ctx.label(if (narrow) 26f else 32f, Col.TEXT, true, 2)
    private val heroMeta = ctx.label(15f, Col.DIM)
    /**
     * Capped at 2 lines on narrow screens or TV and 3 lines otherwise; the TV branch below then
     * removes the cap, because the box scrolls the text instead.
     */
    private val heroPlot = ctx.label(if (narrow) 14f else 16f, Col.TEXT, false, if (narrow || isTv) 2 else 3).apply {
        gravity = Gravity.TOP
        if (isTv) {
            // on TV the whole story is shown and scrolled inside heroPlotBox
            maxLines = Int.MAX_VALUE
            ellipsize = null
        }
    }
    /**
     * Never takes focus, so D-pad moves pass over it; only scrollPlot and setPlot scroll it.
     */
    private val heroPlotBox = ScrollView(ctx).apply {
        isFocusable = false
        isFocusableInTouchMode = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }
    private val plotCycle = Runnable { scrollPlot() }
    /**
     * Starts true so that rotation is not held before any story is set; setPlot marks a non-empty
     * TV story as unread, and scrollPlot marks it read once it fits or has been shown to its end.
     */
    private var storyRead = true     // false while a TV story still has unread lines
    /**
     * A single worker thread, so detail lookups run one at a time in submission order; it is a
     * low-priority daemon, so it never keeps the process alive.
     */
    private val details: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "hero-details").apply { isDaemon = true; priority = Thread.MIN_PRIORITY } }
    /**
     * Keys (kind + id) that fetchHeroDetails has already requested, so each hero is looked up at
     * most once per buildHeroes; adding a key that is already present returns false.
     */
    private val detailsAsked = HashSet<String>()
    /**
     * The heroFor value that the current plot text belongs to, so the same text arriving for a
     * different title still resets the TV scroll cycle.
     */
    private var plotFor = ""
    private val heroBtns = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
    private val heroDots = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val heroActs = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val heroTxt = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Sentinel title for the touch-layout row that holds the hero; it can never collide with a
     * real shelf shown to the user because it is never displayed.
     */
    private val HERO = "__hero__"
    /**
     * Parallel to heroItems: the badge at index i labels heroItems[i].
     */
    private var heroBadges = mutableListOf<String>()
    private val shelves = RecyclerView(ctx)
    private val loading = ctx.label(18f, Col.DIM).apply { gravity = Gravity.CENTER; text = "Loading…" }
    /**
     * Backing list of ShelvesAdapter, in on-screen order; open() rebuilds it, and refreshContinue
     * and loadMore change entries in place.
     */
    private val data = ArrayList<Shelf>()
    /**
     * Sentinel title for the mood-pill row; rowShown always treats it as visible.
     */
    private val MOODS = "__moods__"
    /**
     * Each mood pairs the pill label with a regex that moodOf tests against the lower-cased
     * category name with containsMatchIn, so a partial match is enough.
     */
    private val moods = listOf(
        "Feel-good" to MOOD_FEEL_GOOD,
        "Thrilling" to MOOD_THRILLING,
        "Scary" to MOOD_SCARY,
        "Mind-bending" to MOOD_MIND_BENDING,
        "Real stories" to MOOD_REAL_STORIES
    )
    private var heroItems = mutableListOf<VodItem>()
    /**
     * Screen x centre of the card that focusIn last focused; -1 until a placement succeeds, which
     * makes refocus give up.
     */
    private var lastX = -1
    /**
     * Adapter position of the row that focusIn last used; refocus needs it to be inside
     * data.indices.
     */
    private var lastRow = -1
    /**
     * kind + id of the title the hero currently shows; fetchHeroDetails compares against it so
     * that a late result does not overwrite a newer title.
     */
    private var heroFor = ""
    // Name of the shelf scrolled under the top edge (touch only).
    private val sticky = ctx.label(26f, Col.TEXT, true).apply {
        setPadding(dp(ctx, 48), dp(ctx, 8), dp(ctx, 48), dp(ctx, 8))
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Col.BG, Col.bg(240), Col.bg(0)))
        visibility = View.GONE
    }

    /**
     * cat is null for fixed shelves (My List, Continue watching, trending and so on) and is a
     * category id for shelves that page from the server. items holds VodItem or Progress entries,
     * total is the full count shown in the title, and loading blocks a second page request while
     * one is running.
     */
    class Shelf(val title: String, val cat: Int?, val wide: Boolean, val items: MutableList<Any>, var total: Int, var loading: Boolean = false)

    /**
     * Builds the hero overlay (art, scrims, text block, buttons, dots), then the shelf list, the
     * sticky header and the loading overlay, in that z-order; nothing is fetched until open().
     */
    init {
        setBackgroundColor(Col.BG)
        watchJumps()
        heroBox.addView(heroImg, LayoutParams(-1, -1))
        /**
         * The left-to-right scrim keeps the left-hand text readable on wide layouts; narrow
         * layouts instead use a stronger bottom scrim, because their text sits at the bottom.
         */
        if (!narrow) heroBox.addView(View(ctx).apply { background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Col.BG, Col.bg(208), Col.bg(0))) }, LayoutParams(-1, -1))
        heroBox.addView(View(ctx).apply { background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(Col.BG, Col.bg(if (narrow) 176 else 96), Col.bg(0))) }, LayoutParams(-1, -1))
        val textWidth = if (narrow) LayoutParams.MATCH_PARENT else dp(ctx, 560)
        heroTxt.addView(heroBadge, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        heroTxt.addView(heroTitle, LinearLayout.LayoutParams(textWidth, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        heroTxt.addView(heroMeta, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 6) })
        if (isTv && !narrow) {
            heroPlotBox.addView(heroPlot, LayoutParams(-1, LayoutParams.WRAP_CONTENT))
            // Starts three lines tall; fitPlot later resizes it to the whole lines that fit above
            // the shelves.
            heroTxt.addView(heroPlotBox, LinearLayout.LayoutParams(textWidth, heroPlot.lineHeight * 3).apply { topMargin = dp(ctx, 8) })
            // re-fit the story box whenever the text block moves vertically
            heroTxt.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                if (top == oldTop && bottom == oldBottom) return@addOnLayoutChangeListener
                post { fitPlot() }
            }
        } else heroTxt.addView(heroPlot, LinearLayout.LayoutParams(textWidth, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 8) })
        if (!isTv) {
            heroTxt.addView(heroBtns, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(ctx, 46)).apply { topMargin = dp(ctx, 14) })
            heroTxt.addView(heroDots, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(ctx, 14)).apply { topMargin = dp(ctx, 12) })
        } else {
            // TV: one row with the action buttons and the dots beside them
            heroActs.addView(heroBtns, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(ctx, 40)))
            heroActs.addView(heroDots, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(ctx, 14)
            ).apply { leftMargin = dp(ctx, 20); gravity = Gravity.CENTER_VERTICAL })
            heroTxt.addView(heroActs, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(ctx, 12) })
            // The action codes 0, 1 and 2 match heroAct's play, trailer and details.
            for ((label, act) in listOf("▶  Play" to 0, "Watch Trailer" to 1, "More Info" to 2)) {
                val v = ctx.button(label, false, 15f) {
                    // Reads heroIdx when the button is clicked, so the button acts on whichever
                    // hero is showing at that moment.
                    val v = heroItems.getOrNull(heroIdx) ?: return@button
                    heroAct(act, v)
                }
                v.setOnFocusChangeListener { btn, on ->
                    (btn as TextView).setTextColor(if (on) Col.FOCUS_TEXT else Col.TEXT)
                    // checked after the focus change has settled
                    post {
                        val holding = heroBtns.hasFocus()
                        // Only a change restarts anything: moving from Play to Watch Trailer
                        // leaves holding true, so the clock is not reset.
                        if (holding != heroHeld) {
                            heroHeld = holding
                            // leaving the buttons restarts the rotation clock
                            if (!holding) { removeCallbacks(rotate); postDelayed(rotate, HERO_MS) }
                        }
                    }
                }
                heroBtns.addView(v, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply { rightMargin = dp(ctx, 10) })
            }
        }
        if (narrow) {
            heroTxt.setPadding(dp(ctx, 20), 0, dp(ctx, 20), dp(ctx, 14))
            heroBox.addView(heroTxt, LayoutParams(-1, -2, Gravity.BOTTOM))
        } else {
            heroTxt.setPadding(dp(ctx, 48), dp(ctx, if (isTv) 24 else 30), 0, 0)
            heroBox.addView(heroTxt, LayoutParams(-1, -2, Gravity.TOP))
        }
        if (!isTv) {
            // swipe changes the hero, a tap opens it
            val det = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown lets the detector receive the rest of the gesture, so
                // taps and flings are reported.
                override fun onDown(e: MotionEvent) = true
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    heroItems.getOrNull(heroIdx)?.let { host.openDetails(it.kind, it.id) }
                    return true
                }
                override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                    // A fling counts as horizontal only when |vx| is at least 1.3 × |vy|. For
                    // example, vx = -900 and vy = 600 gives 900 ≥ 780, so the negative (leftward)
                    // swipe moves to the next hero. A single hero leaves the event unhandled.
                    if (Math.abs(vx) < Math.abs(vy) * 1.3f || heroItems.size < 2) return false
                    step(if (vx < 0) 1 else -1)
                    return true
                }
            })
            heroBox.setOnTouchListener { _, e -> det.onTouchEvent(e) }
        }
        // TV pins the hero behind the shelves; touch puts it in the first shelf row instead
        if (isTv) addView(heroBox, LayoutParams(-1, heroHeight(), Gravity.TOP))
        /**
         * On TV focus goes to the hero buttons and not the box; focusHero falls back to the box
         * only when there are no buttons.
         */
        if (isTv) heroBox.isFocusable = false
        /**
         * A vertical list of shelves; six rows are kept bound off-screen so that scrolling back
         * does not rebind them.
         */
        shelves.layoutManager = LinearLayoutManager(ctx); shelves.setItemViewCacheSize(6)
        /**
         * No item animator, so the notifyItemChanged calls from refreshContinue redraw rows
         * without a cross-fade.
         */
        shelves.adapter = ShelvesAdapter(); shelves.itemAnimator = null
        shelves.clipToPadding = false; shelves.setPadding(0, 0, 0, dp(ctx, 40))
        /**
         * On TV the shelves start below the visible part of the hero (shelvesTop); on touch they
         * start at the top, because the hero is their first row.
         */
        addView(shelves, LayoutParams(-1, -1).apply { topMargin = shelvesTop() })
        addView(sticky, LayoutParams(-1, -2, Gravity.TOP).apply { topMargin = shelvesTop() })
        shelves.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) { updateSticky() }
        })
        /**
         * Added last so the loading message covers the shelves until open() hides it.
         */
        addView(loading, FrameLayout.LayoutParams(-1, -1))
        /**
         * Progress and household-list changes refresh the personal rows, but only once data
         * exists; before that, open() fills them itself. Held only while the view is attached.
         */
        listenWhileAttached(Repo.meListeners) { if (built) refreshContinue() }
    }

    /**
     * Shared by every poster shelf, so cards moved out of one row are reused by the next; wide
     * cards have their own pool, so the two card shapes never mix. Item view type 0 is the only
     * type CardsAdapter produces.
     */
    private val posterPool = RecyclerView.RecycledViewPool().apply { setMaxRecycledViews(0, 60) }
    private val widePool = RecyclerView.RecycledViewPool().apply { setMaxRecycledViews(0, 24) }
    /**
     * Time between automatic hero turns, also used after every manual step.
     */
    private val HERO_MS = 7000L
    /**
     * Reposts itself on every run, so once started it loops for the life of the view; the
     * conditions only decide whether this tick advances. Nothing turns while hidden, compact, with
     * a single hero, or while the buttons hold focus.
     */
    private val rotate = object : Runnable { override fun run() {
        val held = heroHeld || heroBtns.hasFocus()
        if (heroItems.size > 1 && isShown && !heroBtns.hasFocus() && !held && !compact) {
            // on TV, wait until the current story has been read
            if (!storyRead && isTv) { postDelayed(this, 1000); return }
            step(1)
        }
        postDelayed(this, HERO_MS)
    } }
    private val previewRun = Runnable {
        val want = pendingPreview ?: return@Runnable
        details.execute {
            if (pendingPreview !== want) return@execute
            val d = try { Repo.info(want.kind, want.id) } catch (e: Exception) { null }
            Bg.main.post {
                if (d != null && heroFor == want.kind + want.id) {
                    setPlot(d.plot)
                    heroMeta.text = listOfNotNull(
                        d.year.takeIf { it > 0 }?.toString(),
                        if (d.duration > 0) "${d.duration / 60} min" else null,
                        if (d.seasons.isNotEmpty()) "${d.seasons.size} season${if (d.seasons.size > 1) "s" else ""}" else null,
                        if (d.rating > 0) "★ %.1f".format(d.rating) else null,
                        d.genre.ifEmpty { null }
                    ).joinToString("   ·   ")
                    if (d.backdrops.isNotEmpty()) Images.load(Proxy.imgUrl(d.backdrops[0]), heroImg, 1280)
                }
            }
        }
    }

    /**
     * True when the list entry lacks a backdrop or plot, or when the plot looks cut short (it ends
     * with "…" or is at least 399 characters long).
     */
    private fun needsDetails(v: VodItem): Boolean = v.backdrop.isEmpty() || v.plot.isEmpty() ||
        v.plot.endsWith("…") || v.plot.length >= 399

    // Fills in backdrop, full plot, rating and year for a hero whose list entry lacks them.
    private fun fetchHeroDetails(i: Int) {
        // Captures the current list so that the result is dropped if buildHeroes has replaced
        // heroItems in the meantime.
        val items = heroItems
        val first = items.getOrNull(i) ?: return
        if (!needsDetails(first)) return
        // The key is recorded before the request, so a failed lookup is not retried until the next
        // buildHeroes.
        if (!detailsAsked.add(first.kind + first.id)) return
        details.execute {
            val d = try { Repo.info(first.kind, first.id) } catch (e: Exception) { null }
            Bg.main.post {
                if (d == null || heroItems !== items) return@post
                // Also checks that the slot still holds the same title before replacing it.
                val live = items.getOrNull(i) ?: return@post
                if (live.id != first.id) return@post
                // Keeps the identity fields from the list entry and takes rating, year, backdrop
                // and plot from the details only when they are positive or non-empty.
                val enriched = VodItem(
                    first.kind, first.id, first.name, first.poster,
                    if (d.rating > 0) d.rating else first.rating,
                    if (d.year > 0) d.year else first.year,
                    d.backdrops.firstOrNull() ?: first.backdrop,
                    d.plot.ifEmpty { first.plot }
                )
                items[i] = enriched
                // Requests the backdrop with an empty callback so that it is already loaded when
                // this hero turns up.
                if (enriched.backdrop.isNotEmpty()) Images.get(Proxy.imgUrl(enriched.backdrop), 1280) {}
                // Redraws only if this hero is still the one on screen, without the slide-in
                // animation.
                if (heroIdx == i && heroFor == first.kind + first.id) showHero(enriched, false)
            }
        }
    }

    /**
     * On wide TV layouts the title is first tried at 32sp; if its one-line width at that size
     * exceeds the text column (its layout width, or 560dp when that is not set), it drops to 24sp.
     */
    private fun setTitle(t: String) {
        heroTitle.text = t
        if (isTv && !narrow) {
            heroTitle.textSize = 32f
            val column = heroTitle.layoutParams?.width?.takeIf { it > 0 } ?: dp(context, 560)
            if (heroTitle.paint.measureText(t) > column) heroTitle.textSize = 24f
        }
    }

    /**
     * Returns early when the same text is set again for the same title, so rebinds do not restart
     * the TV scroll cycle.
     */
    private fun setPlot(t: String) {
        if (heroPlot.text.toString() == t && plotFor == heroFor) return
        plotFor = heroFor
        heroPlot.text = t
        if (!isTv) return
        // An empty story counts as read, so it never holds up rotation.
        storyRead = t.isEmpty()
        auditHero("story")
        // Cancels any running scroll, pending cycle and fade, and returns the box to the top
        // before the new text is timed.
        plotAnim?.cancel(); plotAnim = null
        removeCallbacks(plotCycle)
        heroPlot.animate().cancel(); heroPlot.alpha = 1f; heroPlotBox.scrollTo(0, 0)
        // The first scroll starts after 3.5 s, which leaves the opening lines on screen for
        // reading.
        if (t.isNotEmpty()) postDelayed(plotCycle, 3500)
    }

    // Scrolls an overflowing TV story to its end, holds, fades back to the top and repeats.
    private fun scrollPlot() {
        // A scroll already in progress is not started twice.
        if (plotAnim?.isRunning == true) return
        val max = heroPlot.height - heroPlotBox.height
        // An overflow of 2 px or less counts as fitting, so the story is marked read without
        // scrolling.
        if (max <= 2) { storyRead = true; auditHero("fits"); return }
        // Retries later while hidden, so the scroll is not spent where nobody sees it.
        if (!isShown) {
            postDelayed(plotCycle, 3500)
            return
        }
        val line = heroPlot.lineHeight.coerceAtLeast(1)
        val start = heroPlotBox.scrollY.coerceIn(0, max)
        val anim = ValueAnimator.ofInt(start, max)
        plotAnim = anim
        // 2400 ms per line of remaining travel, with a 1500 ms minimum. For example, a 30 px line
        // with 150 px left to scroll is 5 lines, which gives 12000 ms.
        anim.duration = maxOf(1500L, 2400L * (max - start) / line)
        anim.interpolator = LinearInterpolator()
        auditHero("scroll")
        anim.addUpdateListener { heroPlotBox.scrollTo(0, it.animatedValue as Int) }
        anim.addListener(object : AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well, so this flag stops a
            // cancelled scroll from running the end-of-story steps.
            private var stopped = false
            override fun onAnimationCancel(animation: Animator) { stopped = true }
            override fun onAnimationEnd(animation: Animator) {
                if (stopped) return
                // the text may have grown meanwhile; keep going to the real end
                if (heroPlotBox.scrollY < heroPlot.height - heroPlotBox.height - 2) {
                    plotAnim = null
                    scrollPlot()
                    return
                }
                auditHero("storyEnd", 0L)
                // Both delayed steps first check that this animation is still current, so a
                // setPlot in between (which clears plotAnim) cancels them. The story is marked
                // read 5 s after the end; at 5.5 s it fades out, jumps to the top, fades back in
                // and queues the next cycle 3.5 s later.
                postDelayed({ if (plotAnim === anim) storyRead = true }, 5000)
                postDelayed({ if (plotAnim === anim) heroPlot.animate().alpha(0f).setDuration(250).withEndAction {
                    heroPlotBox.scrollTo(0, 0); heroPlot.animate().alpha(1f).setDuration(250).start()
                    plotAnim = null; postDelayed(plotCycle, 3500)
                }.start() }, 5500)
            }
        })
        anim.start()
    }

    // Sizes the TV story box to whole lines that fit above the shelves.
    private fun fitPlot() {
        if (!isTv || narrow) return
        val line = heroPlot.lineHeight.coerceAtLeast(1)
        val safe = dp(context, 52)
        // Space from the box's top down to 68% of the hero height, which is where TV shelves begin
        // (see shelvesTop).
        val availableBottom = (heroH(context) * 0.68f).toInt() - (heroTxt.top + heroPlotBox.top)
        // Whole lines only, between 1 and 6. For example, a 30 px line with 300 px available, 52
        // px reserved and 10 px spare gives 238 / 30 = 7, clamped to 6, so the box is 180 px tall.
        val room = ((availableBottom - safe - dp(context, 10)) / line).coerceIn(1, 6) * line
        val lp = heroPlotBox.layoutParams ?: return
        if (lp.height != room) {
            lp.height = room
            heroPlotBox.layoutParams = lp
            // A new box height changes what overflows, so an idle story is marked unread and its
            // cycle restarts.
            if (plotAnim == null && heroPlot.text.isNotEmpty()) {
                storyRead = false
                removeCallbacks(plotCycle); postDelayed(plotCycle, 3500)
            }
        }
    }

    /**
     * Returns false for a mood name not in moods.
     */
    private fun moodOf(cat: String, m: String): Boolean =
        moods.firstOrNull { it.first == m }?.second?.containsMatchIn(cat.lowercase(Locale.ROOT)) == true

    /**
     * Re-applies hero and shelf sizes, for example after the screen size changes; on touch the
     * hero is resized only while it sits in its row.
     */
    fun relayout() {
        if (isTv) heroBox.layoutParams = FrameLayout.LayoutParams(-1, heroHeight(), Gravity.TOP)
        else if (heroBox.parent != null) heroBox.layoutParams = LinearLayout.LayoutParams(-1, heroHeight())
        shelves.layoutParams = FrameLayout.LayoutParams(-1, -1).apply { topMargin = shelvesTop() }
        sticky.layoutParams = FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply { topMargin = shelvesTop() }
    }

    /**
     * Narrow screens use the smaller of 1.1 × width and 0.62 × height: 400×800 px gives min(440,
     * 496) = 440. Other touch screens get at least 380dp.
     */
    private fun heroHeight(): Int {
        val dm = resources.displayMetrics
        if (narrow) return minOf((dm.widthPixels * 1.1f).toInt(), (dm.heightPixels * 0.62f).toInt())
        if (isTv) return heroH(context)
        return maxOf(heroH(context), dp(context, 380))
    }

    fun prefetch() {
        // Starts a load in the background if one is neither done nor running.
        if (!built && !fetching) open()
    }

    /**
     * Marks the rows out of date and reloads them, but only while hidden, so a visible browser
     * never swaps rows under the user.
     */
    fun stale() {
        if (built && !isShown) {
            built = false
            prefetch()
        }
    }

    fun open() {
        // Already built: only the personal rows are refreshed, not the whole catalogue.
        if (built) { refreshContinue(); return }
        if (fetching) return
        fetching = true
        loading.visibility = View.VISIBLE
        loading.text = "Loading…"
        // Both requests run in the background and come back as a pair; a null result is treated as
        // a failure, and its message is shown.
        Bg.run({
            JSONObject(Proxy.get("/api/vod/home", 60000)) to
                JSONArray(Proxy.get("/api/" + (if (kind == "m") "movies" else "shows") + "/cats"))
        }, { r, e ->
            fetching = false
            val what = if (kind == "m") "movies" else "TV shows"
            if (r == null) {
                loading.text = "Couldn't load $what: ${e?.message ?: ""}"
                return@run
            }
            val (home, cats) = r
            // While the catalogue is still being fetched, the load is retried every 2 s and the
            // rows are not built.
            if (Engine.vodLoading(kind)) {
                // the provider catalogue is still being fetched; ask again shortly
                loading.text = "Getting your $what from your provider…"
                postDelayed({ open() }, 2000)
                return@run
            }
            loading.visibility = View.GONE
            built = true
            buildHeroes(home)
            data.clear()
            // On touch the hero is shelf 0, and moods follow it.
            if (!isTv) data.add(Shelf(HERO, null, false, ArrayList(), 0))
            data.add(Shelf(MOODS, null, false, ArrayList(), 0))
            // A missing array is read as empty, so the shelf just has no items.
            val myList = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "listMovies" else "listShows") ?: JSONArray())
            // Seeded from the home payload; refreshContinue below replaces it with the household
            // list.
            data.add(Shelf("My List", null, false, ArrayList<Any>(myList), myList.size))
            // Starts empty and uses wide cards; refreshContinue fills it from saved progress.
            data.add(Shelf("Continue watching", null, true, ArrayList(), 0))
            val trend = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "trendingMovies" else "trendingShows") ?: JSONArray())
            if (trend.isNotEmpty()) data.add(Shelf("Top 10 trending now", null, false, ArrayList<Any>(trend), trend.size))
            val picked = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "pickedMovies" else "pickedShows") ?: JSONArray())
            if (picked.isNotEmpty()) data.add(Shelf("Picked for you", null, false, ArrayList<Any>(picked), picked.size))
            val newer = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "newMovies" else "newShows") ?: JSONArray())
            if (newer.isNotEmpty()) data.add(Shelf("New releases", null, false, ArrayList<Any>(newer), newer.size))
            val recent = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "recentMovies" else "recentShows") ?: JSONArray())
            // Always added even when empty; onBindViewHolder collapses empty fixed shelves to zero
            // height.
            data.add(Shelf(if (kind == "m") "Recently added" else "Recently updated", null, false, ArrayList<Any>(recent), recent.size))
            if (kind == "m") {
                val top = Repo.vodItems("m", home.optJSONArray("topMovies") ?: JSONArray())
                if (top.isNotEmpty()) data.add(Shelf("Top rated", null, false, ArrayList<Any>(top), top.size))
            }
            // categories arrive as names only; their items load when the row is bound
            var total = 0
            for (i in 0 until cats.length()) {
                val c = cats.getJSONObject(i)
                val count = c.optInt("count")
                total += count
                // total adds up every category, but only categories with a positive count get a
                // shelf.
                if (count > 0) data.add(Shelf(c.optString("name"), c.optInt("id"), false, ArrayList(), count))
            }
            // Nothing browsable: the view stays unbuilt so that a later open() fetches again.
            if (total == 0) {
                built = false
                loading.visibility = View.VISIBLE
                // Retries every 4 s while the provider reported an error, or while a configured
                // setup with channels is still loading movies or shows. A reload is triggered only
                // for an error with nothing busy; otherwise an empty list is final.
                if (Engine.vodError.isNotEmpty() || Engine.configured && Engine.db.channels.isNotEmpty() &&
                    (Engine.moviesBusy || Engine.showsBusy)) {
                    loading.text = if (Engine.vodError.isNotEmpty())
                        "Couldn't get your $what from your provider (${Engine.vodError}). Trying again…"
                    else "Getting your $what from your provider…"
                    if (Engine.vodError.isNotEmpty() && !Engine.moviesBusy && !Engine.showsBusy) Engine.reloadVod()
                    postDelayed({ open() }, 4000)
                } else loading.text = "Your provider doesn't list any $what."
                return@run
            }
            // The order matters: personal rows are filled before the adapter is told of the new
            // data, and the first hero is shown before rotation starts.
            refreshContinue()
            shelves.adapter?.notifyDataSetChanged()
            warmPosters()
            if (heroItems.isNotEmpty()) {
                heroIdx = 0
                showHero(heroItems[0], false)
            }
            // Removed first so that only one rotate loop ever runs.
            removeCallbacks(rotate); postDelayed(rotate, HERO_MS)
            if (wantFocus) {
                wantFocus = false
                focusFirst()
            }
        })
    }

    // Preloads artwork for the first rows and the first heroes into the image cache.
    private fun warmPosters() {
        // Warms only the first six shelves that have items, ten cards each, plus the art of the
        // first three heroes.
        var rows = 0
        for (s in data) {
            if (rows >= 6) break
            if (s.items.isEmpty()) continue
            rows++
            for (o in s.items.take(10)) {
                val poster = when (o) { is VodItem -> o.poster; is Progress -> o.poster; else -> "" }
                if (poster.isNotEmpty()) Images.get(Proxy.imgUrl(poster), if (s.wide) 480 else 300) {}
            }
        }
        for (h in heroItems.take(3)) Images.get(Proxy.imgUrl(h.backdrop.ifEmpty { h.poster }), 1280) {}
    }

    fun libraryOpen() = library?.visibility == View.VISIBLE
    /**
     * Hides the library and puts focus back on the first card.
     */
    fun closeLibrary() { library?.visibility = View.GONE; focusFirst() }

    fun openLibrary() {
        // Created once, added over the shelves, and then reused.
        val v = library ?: LibraryView(context, kind, host).also {
            library = it; addView(it, LayoutParams(-1, -1))
        }
        v.visibility = View.VISIBLE; v.bringToFront(); v.open()
    }

    fun focusFirst() {
        // Before the rows exist, the request is only remembered; open() calls this again once
        // built.
        if (!built) { wantFocus = true; return }
        shelves.scrollToPosition(0)
        // The 60 ms delay gives the list time to lay out after scrollToPosition(0), so that its
        // rows have children.
        shelves.postDelayed({
            // first card of the first row that has any
            for (i in 0 until shelves.childCount) {
                // Child 2 of a row is its card list; the hero and mood rows have no cards there,
                // so they are skipped.
                val row = shelves.getChildAt(i) as ViewGroup
                (row.getChildAt(2) as? RecyclerView)?.let { cards ->
                    if (cards.childCount > 0) { cards.getChildAt(0).requestFocus(); return@postDelayed }
                }
            }
        }, 60)
    }

    // Rebuilds "Continue watching" and "My List" from the current progress and household list.
    private fun refreshContinue() {
        // Nothing to refresh before open() has built the rows.
        if (data.isEmpty()) return
        // Progress keys start with "m:" for movies and "e:" for episodes, so each browser shows
        // only its own kind.
        val mine = Repo.continueList.filter { it.key.startsWith(if (kind == "m") "m:" else "e:") }
        val ri = data.indexOfFirst { it.title == "Continue watching" }
        if (ri < 0) return
        data[ri].items.clear(); data[ri].items.addAll(mine); data[ri].total = mine.size
        shelves.adapter?.notifyItemChanged(ri)

        val mi = data.indexOfFirst { it.title == "My List" }
        if (mi >= 0) {
            val db = Engine.db
            // Household ids not found in the local catalogue are dropped, and the shelf total
            // counts only the titles found.
            val titles = Household.list(kind).mapNotNull { id ->
                if (kind == "m") db.movieById[id]?.let { Repo.vodItems("m", JSONArray().put(Engine.vodJson(it))).first() }
                else db.showById[id]?.let { Repo.vodItems("s", JSONArray().put(Engine.showJson(it))).first() }
            }
            data[mi].items.clear(); data[mi].items.addAll(titles); data[mi].total = titles.size
            shelves.adapter?.notifyItemChanged(mi)
        }
    }

    /**
     * Does nothing with fewer than two heroes, and always restarts the rotation clock after a
     * turn.
     */
    private fun step(dir: Int) {
        if (heroItems.size < 2) return
        // with enough backdrops around, skip heroes that only have a poster
        val artOnly = heroItems.count { it.backdrop.isNotEmpty() } >= 3
        var idx = heroIdx
        for (k in 0 until heroItems.size) {
            // Adding the size keeps the index non-negative when going back: with 5 heroes, idx 0
            // and dir -1 gives (0 - 1 + 5) % 5 = 4.
            idx = (idx + dir + heroItems.size) % heroItems.size
            if (!artOnly || heroItems[idx].backdrop.isNotEmpty()) break
        }
        heroIdx = idx
        showHero(heroItems[idx], true)
        removeCallbacks(rotate)
        postDelayed(rotate, HERO_MS)
    }

    // Up to ten heroes: trending interleaved with new, then new with top/recent, then recent; promoted entries win.
    private fun buildHeroes(home: JSONObject) {
        val promoted = Repo.heroes(home.optJSONArray(if (kind == "m") "heroesMovies" else "heroesShows")).associateBy { it.id }
        val newer = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "newMovies" else "newShows") ?: JSONArray())
        val top = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "topMovies" else "recentShows") ?: JSONArray())
        val recent = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "recentMovies" else "recentShows") ?: JSONArray())
        val trend = Repo.vodItems(kind, home.optJSONArray(if (kind == "m") "trendingMovies" else "trendingShows") ?: JSONArray())
        val out = ArrayList<VodItem>(); val lab = ArrayList<String>(); val seen = HashSet<String>()
        // Stops at ten entries, skips items without a poster, and keeps only the first occurrence
        // of an id; a promoted entry with the same id replaces the item, and the badge comes from
        // the source list.
        fun add(x: VodItem, s: String) { if (out.size < 10 && x.poster.isNotEmpty() && seen.add(x.id)) { out += promoted[x.id] ?: x; lab += s } }
        // Two trending items, then one new item: odd i adds new[i / 2], so the order is T1, T2,
        // N1, T3, T4, N2 and so on.
        for (i in 0 until 10) {
            trend.getOrNull(i)?.let { add(it, "TRENDING #${i + 1}") }
            if (i % 2 == 1) newer.getOrNull(i / 2)?.let { add(it, "NEW") }
        }
        for (i in 0 until 10) {
            newer.getOrNull(i)?.let { add(it, "NEW") }
            top.getOrNull(i)?.let { add(it, if (kind == "m") "TOP RATED" else "NEW EPISODES") }
        }
        recent.forEach { add(it, if (kind == "m") "JUST ADDED" else "NEW EPISODES") }
        // The asked set is cleared, because indices refer to the new list.
        heroItems = out; heroBadges = lab; detailsAsked.clear()
    }

    private fun hasFocusInShelves() = isTv && shelves.hasFocus()

    /**
     * heroFor is set first, so any detail result for the previous title is ignored from this point
     * on.
     */
    private fun showHero(v: VodItem, animate: Boolean) {
        heroFor = v.kind + v.id
        // Badges are looked up by position in heroItems; a title not found there gets no badge.
        val badge = heroBadges.getOrNull(heroItems.indexOf(v)) ?: ""
        heroBadge.text = badge
        heroBadge.visibility = if (badge.isEmpty()) View.GONE else View.VISIBLE
        setTitle(Repo.cleanTitle(v.name))
        heroMeta.text = listOfNotNull(
            v.year.takeIf { it > 0 }?.toString(),
            if (v.rating > 0) "★ %.1f".format(v.rating) else null
        ).joinToString("   ·   ")
        setPlot(v.plot)
        // A slide-in from 18dp to the right with a fade, skipped while compact.
        if (animate && !compact) {
            heroTxt.alpha = 0f
            heroTxt.translationX = dpf(context, 18f)
            heroTxt.animate().alpha(1f).translationX(0f).setDuration(260).start()
        }
        auditHero(if (animate) "turn" else "fill")
        Images.load(Proxy.imgUrl(v.backdrop.ifEmpty { v.poster }), heroImg, 1280)
        // Looks up details for this hero and the next one, so the next turn already has its art
        // and plot.
        heroItems.indexOf(v).takeIf { it >= 0 }?.let { i ->
            // this hero and the next one
            fetchHeroDetails(i)
            if (heroItems.size > 1) fetchHeroDetails((i + 1) % heroItems.size)
        }
        // On touch the buttons are rebuilt for each hero, so their click handlers capture this
        // title.
        if (!isTv) heroBtns.removeAllViews()
        if (!isTv) heroBtns.addView(context.button("▶  " + (if (v.kind == "m") "Play" else "Watch"), true) {
            host.openDetails(v.kind, v.id)
        }, LinearLayout.LayoutParams(-2, -1).apply { rightMargin = dp(context, 10) })
        if (!isTv) heroBtns.addView(context.button("More info") { host.openDetails(v.kind, v.id) }, LinearLayout.LayoutParams(-2, -1))
        heroDots.removeAllViews()
        // One dot per hero; the current one is drawn as a 22dp pill and the rest as 8dp dots.
        if (heroItems.size > 1) for (i in 0 until heroItems.size) {
            val dot = View(context)
            dot.background = rounded(if (i == heroIdx) Col.FOCUS else Col.FAINT, dpf(dot.context, 4f))
            heroDots.addView(dot, LinearLayout.LayoutParams(dp(context, if (i == heroIdx) 22 else 8), dp(context, 8)).apply {
                rightMargin = dp(context, 6)
            })
        }
    }

    private fun preview(v: VodItem) {
        heroFor = v.kind + v.id
        setTitle(Repo.cleanTitle(v.name))
        heroMeta.text = listOfNotNull(
            v.year.takeIf { it > 0 }?.toString(),
            if (v.rating > 0) "★ %.1f".format(v.rating) else null
        ).joinToString("   ·   ")
        setPlot(v.plot)
        if (v.backdrop.isNotEmpty()) Images.load(Proxy.imgUrl(v.backdrop), heroImg, 1280)
        pendingPreview = v
        removeCallbacks(previewRun)
        postDelayed(previewRun, 450)
    }

    // Fetches the next page of a category shelf.
    private fun loadMore(s: Shelf, h: ShelfVH) {
        // No request while one is running, for fixed shelves, or once every item has loaded.
        if (s.loading || s.cat == null || s.items.size >= s.total) return
        s.loading = true
        // Offset is the number of items already loaded, 40 per page: with 40 of 130 loaded, the
        // next request starts at 40.
        val path = "/api/${if (kind == "m") "movies" else "shows"}/list?cat=${s.cat}&sort=recent&offset=${s.items.size}&limit=40"
        Bg.run({
            val j = JSONObject(Proxy.get(path))
            j.optInt("total") to Repo.vodItems(kind, j.getJSONArray("items"))
        }, { r, _ ->
            s.loading = false
            // A failed page is dropped without a message; loading is already cleared, so the next
            // scroll or bind tries again.
            if (r == null) return@run
            val from = s.items.size
            s.total = r.first
            s.items.addAll(r.second)
            // Only notifies the row's card list if that row still shows this shelf; otherwise the
            // next bind redraws the whole list.
            if (h.shelf === s) h.rv.adapter?.notifyItemRangeInserted(from, r.second.size)
        })
    }

    private fun shelfName(s: Shelf): String =
        Repo.cleanTitle(s.title).replace(TITLE_NOISE, "") + if (s.total > 0) "   ·   ${s.total}" else ""

    /**
     * Finds the first row whose bottom lies more than 40dp below the sticky header, and shows that
     * row's name only once its title has scrolled above the top edge.
     */
    private fun updateSticky() {
        if (isTv) { sticky.visibility = View.GONE; return }
        if (shelves.layoutManager !is LinearLayoutManager) return
        var name: String? = null
        for (i in 0 until shelves.childCount) {
            val c = shelves.getChildAt(i)
            val pos = shelves.getChildAdapterPosition(c)
            if (pos < 0) continue
            if (c.bottom > sticky.height + dp(context, 40)) {
                val s = data.getOrNull(pos)
                val titleBottom = (shelves.getChildViewHolder(c) as? ShelfVH)?.title?.bottom ?: 0
                if (s != null && s.title != HERO && s.title != MOODS && c.top + titleBottom <= 0) name = shelfName(s)
                break
            }
        }
        if (name == null) { sticky.visibility = View.GONE; return }
        if (sticky.text.toString() != name) sticky.text = name
        sticky.visibility = View.VISIBLE
    }

    private fun shelvesTop(): Int {
        if (!isTv) return 0
        // When compact, the shelves rise to 64dp from the top, or lower if needed to clear the
        // picture-in-picture window.
        if (compact) return maxOf(dp(context, 64), pipClear())
        // When not compact, the shelves start at 68% of the hero height, leaving the upper part of
        // the hero visible.
        return (heroH(context) * 0.68f).toInt()
    }

    // Space the picture-in-picture window covers, measured from this view's top.
    private fun pipClear(): Int {
        if (pipW == 0) return 0
        val at = IntArray(2); getLocationOnScreen(at)
        // Converts the window's screen bottom into this view's coordinates, plus a 10dp gap: a
        // bottom of 400 px with the view at 100 px gives 310 px, never below 0.
        return (pipBottom - at[1] + dp(context, 10)).coerceAtLeast(0)
    }

    // The hero art yields its right side to the picture-in-picture window.
    fun pipSpace(w: Int, bottomOnScreen: Int) {
        // Repeated calls with the same size do nothing.
        if (w == pipW && bottomOnScreen == pipBottom) return
        pipW = w; pipBottom = bottomOnScreen
        if (!isTv) return
        for (i in 0 until heroBox.childCount) {
            // The text block keeps its full width; only the art and scrims shrink away from the
            // window.
            val c = heroBox.getChildAt(i); if (c == heroTxt) continue
            (c.layoutParams as LayoutParams).apply { rightMargin = w }.also { c.layoutParams = it }
        }
        if (compact) {
            (shelves.layoutParams as LayoutParams).apply { topMargin = shelvesTop() }.also { shelves.layoutParams = it }
            (sticky.layoutParams as LayoutParams).apply { topMargin = shelvesTop() }.also { sticky.layoutParams = it }
        }
        auditHero("pip")
    }

    /**
     * The mood row is always shown. Other rows need items or a category id, and categories must
     * also match the chosen mood.
     */
    private fun rowShown(s: Shelf) = s.title == MOODS || (s.items.isNotEmpty() || s.cat != null) && (s.cat == null || mood == null || moodOf(s.title, mood!!))

    /**
     * Debug builds only: logs hero geometry after a delay, once layout has settled.
     */
    private fun auditHero(why: String, delayMs: Long = 500L) {
        if (!BuildConfig.DEBUG) return
        heroTxt.postDelayed({
            val art = IntArray(2).also { heroImg.getLocationOnScreen(it) }
            val layout = heroTitle.layout
            val cut = if (layout != null && layout.lineCount > 0 && layout.getEllipsisCount(layout.lineCount - 1) > 0) 1 else 0
            val total = heroPlot.lineCount.coerceAtLeast(1)
            val shown = (heroPlotBox.height / heroPlot.lineHeight.coerceAtLeast(1))
            Log.i("BTHero", "$kind $why compact=$compact text=${if (heroTxt.alpha > 0.5f) 1 else 0} art=${if (heroImg.alpha > 0.5f) 1 else 0} storyBottom=${heroTxt.top + heroPlotBox.bottom} rowsTop=${shelves.top} titleCut=$cut titleLines=${layout?.lineCount ?: 0} storyLines=$total shownLines=$shown read=${if (storyRead) 1 else 0} over=${heroPlot.height - heroPlotBox.height} scrolled=${heroPlotBox.scrollY} heroRight=${art[0] + heroImg.width} pipLeft=${if (pipW > 0) resources.displayMetrics.widthPixels - pipW else 99999} pip=${if (pipW > 0) 1 else 0} heroFocus=${if (heroBtns.hasFocus()) 1 else 0} title=${heroTitle.text}")
        }, delayMs)
    }

    private fun setCompact(on: Boolean) {
        // Only an actual change on TV fades the hero and moves the shelves; otherwise it only
        // logs.
        if (isTv && compact != on) {
            compact = on
            heroTxt.animate().alpha(if (on) 0f else 1f).setDuration(180).start()
            heroImg.animate().alpha(if (on) 0f else 1f).setDuration(180).start()
            (shelves.layoutParams as FrameLayout.LayoutParams).apply { topMargin = shelvesTop() }.also { shelves.layoutParams = it }
            (sticky.layoutParams as FrameLayout.LayoutParams).apply { topMargin = shelvesTop() }.also { sticky.layoutParams = it }
            auditHero(if (on) "fold" else "open")
            return
        }
        auditHero("row")
    }

    // TV: snaps the focused shelf to the top of the rail.
    private fun alignShelf(vh: ShelfVH) {
        if (!isTv) return
        // The position is read now, before the post, which runs after the focus change completes.
        val pos = vh.bindingAdapterPosition
        setCompact(false)
        shelves.post {
            shelves.stopScroll()
            (shelves.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(pos, 0)
            shelves.post { updateSticky() }
        }
    }

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only key presses are recorded; releases leave lastKey unchanged.
        if (e.action == KeyEvent.ACTION_DOWN) lastKey = e.keyCode
        // While the library is open, keys go to it unchanged.
        if (isTv && e.action == KeyEvent.ACTION_DOWN && !libraryOpen()) {
            // up/down always move a whole row
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_UP && moveRow(-1)) return true
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && moveRow(1)) return true
            // left/right stay inside the hero buttons; past either end they change the hero
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (heroBtns.hasFocus()) {
                    val right = e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    // Index of the focused button, or 0 if none reports focus.
                    val i = heroBtns.let { g -> (0 until g.childCount).firstOrNull { g.getChildAt(it).hasFocus() } ?: 0 }
                    val next = if (right) i + 1 else i - 1
                    if (next in 0 until heroBtns.childCount) heroBtns.getChildAt(next).requestFocus()
                    else if (heroItems.size > 1) step(if (right) 1 else -1)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(e)
    }

    private fun moveRow(dir: Int): Boolean {
        // swallow repeats while a row scroll is still settling
        if (moving && isShown) return true
        // With nothing focused, the last placed card is restored.
        val f = findFocus() ?: return refocus()
        if (f === heroBox || heroBtns.hasFocus()) {
            // Up from the hero counts as handled only when upFromHero is set.
            if (dir < 0) return (upFromHero?.invoke() != null)
            // Down from the hero goes to the first visible row; if there is none, the key is still
            // consumed.
            return focusRow(data.indices.firstOrNull { rowShown(data[it]) } ?: return true, null, dir)
        }
        // climb to the shelf row holding the focused view
        var row: View = f
        // Climbs the parents to the direct child of the shelf list; a view detached on the way
        // makes the move fall back to default handling.
        while (row.parent !== shelves) row = row.parent as? View ?: return false
        val pos = (shelves.getChildViewHolder(row) as? ShelfVH)?.bindingAdapterPosition ?: return false
        if (pos < 0) return false
        // The screen x centre of the focused card, so that the new row can pick the card nearest
        // to it.
        val x = IntArray(2).also { f.getLocationOnScreen(it) }[0] + f.width / 2
        return focusRow(pos + dir, x, dir)
    }

    private fun focusRow(start: Int, x: Int?, dir: Int): Boolean {
        // Rows that rowShown rejects are skipped in the direction of travel.
        var target = start
        while (target in data.indices && !rowShown(data[target])) target += dir
        // Moving up past the first row focuses the hero; moving down past the last row is consumed
        // and focus stays put.
        if (target !in data.indices) { if (dir < 0) focusHero(); return true }
        val held = shelves.findViewHolderForAdapterPosition(target) as? ShelfVH
        // Zero height means a collapsed row or one not yet laid out, so that row is scrolled into
        // place first.
        if (held != null && held.itemView.height != 0) {
            // a row with nothing focusable passes the move on to the next one
            if (!focusIn(held, x)) if (target + dir in data.indices) return focusRow(target + dir, x, dir)
            return true
        }
        // the row isn't laid out yet: bring it to the top, then place focus once it is
        moving = true; shelves.stopScroll()
        (shelves.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(target, 0)
        shelves.post { moving = false
            (shelves.findViewHolderForAdapterPosition(target) as? ShelfVH)?.let { if (focusIn(it, x)) return@post }
            if (target + dir in data.indices) focusRow(target + dir, x, dir) }
        return true
    }

    // Focuses the card of a row nearest to x (or the leftmost one), preferring cards fully inside the rail.
    private fun focusIn(h: ShelfVH, x: Int?): Boolean {
        val cards = ArrayList<View>()
        if (h.rv.visibility == View.VISIBLE) {
            // Only focusable cards that are actually laid out and visible count.
            for (i in 0 until h.rv.childCount) h.rv.getChildAt(i).let { if (it.isFocusable && it.visibility == View.VISIBLE) cards += it }
        } else {
            // the mood row keeps its buttons inside a horizontal scroller
            ((h.itemView as ViewGroup).getChildAt(3) as? ViewGroup)?.getChildAt(0)?.let { it as? ViewGroup }?.let { row ->
                for (i in 0 until row.childCount) row.getChildAt(i).let { if (it.isFocusable) cards += it }
            }
        }
        if (cards.isEmpty()) return false
        // Cards fully inside their row are preferred; partly clipped ones are used only when no
        // card is fully inside.
        val inside = cards.filter { it.left >= 0 && it.right <= (it.parent as View).width }
        val candidates = inside.ifEmpty { cards }
        // With no x, the card with the smallest centre is chosen, which is the leftmost one.
        val target = if (x == null) candidates.minByOrNull { centerX(it) } ?: return false
            else candidates.minByOrNull { kotlin.math.abs(centerX(it) - x) } ?: return false
        // Marks this focus change as placed by the browser itself, so watchJumps lets it stand;
        // finally clears the flag even if requestFocus throws.
        placing = true
        val ok = try { target.requestFocus() } finally { placing = false }
        if (ok) { lastX = centerX(target); lastRow = h.bindingAdapterPosition
            lastTarget = WeakReference(target); lastMoveAt = SystemClock.uptimeMillis() }
        return ok
    }
    private fun centerX(v: View): Int = IntArray(2).also { v.getLocationOnScreen(it) }[0] + v.width / 2

    /**
     * Focuses the first button, or the box itself if there are no buttons.
     */
    private fun focusHero() {
        (heroBtns.getChildAt(0) ?: heroBox).requestFocus()
    }

    // act: 0 play, 1 trailer, 2 details
    private fun heroAct(act: Int, v: VodItem) {
        // Details need no lookup; play and trailer fetch the full info first.
        if (act == 2) {
            host.openDetails(v.kind, v.id)
            return
        }
        Bg.run({ Repo.info(v.kind, v.id) }, { d, e ->
            if (d == null) {
                host.toast("Couldn't load that title: ${e?.message ?: ""}")
                return@run
            }
            if (act == 1) {
                val t = d.trailer.trim()
                if (t.isNotEmpty()) host.trailer(t)
                else host.toast("There's no trailer for ${Repo.cleanTitle(d.name)}.")
                return@run
            }
            if (d.kind == "m") {
                // resume unless barely started or practically finished
                val p = Repo.progress["m:" + d.id]
                // Resumes only when more than 60 has been played and the total is unknown or less
                // than 94% has been played. For example, with dur 6000 and pos 5700, 5700 ≥ 5640,
                // so playback starts from 0.
                val from = if (p != null && p.pos > 60 && (p.dur == 0L || p.pos < p.dur * 0.94)) p.pos else 0L
                host.play(PlayItem("m", d.id, Repo.cleanTitle(d.name), d.duration.toLong(), from,
                    d.backdrops.firstOrNull() ?: d.poster))
            } else {
                if (d.episodes.isEmpty()) {
                    host.toast("No episodes are listed for this show yet.")
                    return@run
                }
                // the most recently watched episode, or the one after it if that was finished
                var pos = 0L
                var at = 0L
                var idx = 0
                d.episodes.forEachIndexed { i, ep ->
                    val p = Repo.progress["e:" + ep.id]
                    // Only the episode with the latest progress timestamp counts.
                    if (p != null && p.at > at) {
                        at = p.at
                        val done = p.dur > 0L && p.pos >= p.dur * 0.94
                        // A finished episode moves on to the next one, clamped to the last: with
                        // ten episodes and the tenth finished, idx stays 9 and playback starts
                        // from 0.
                        idx = if (done) minOf(i + 1, d.episodes.size - 1) else i
                        pos = if (done) 0L else p.pos
                    }
                }
                host.play(Repo.episodeItem(d, idx, pos))
            }
        })
    }

    private fun refocus(): Boolean {
        // Works only on TV, while shown, after at least one successful placement that is still a
        // valid row.
        if (!isTv || !isShown || lastX < 0 || lastRow !in data.indices) return false
        return focusRow(lastRow, lastX, 1)
    }

    // After an up/down move, focus that lands elsewhere in the shelves is put back on the chosen card.
    private fun watchJumps() {
        if (!isTv) return
        shelves.viewTreeObserver.addOnGlobalFocusChangeListener { _, now ->
            if (placing || now == null || moving) return@addOnGlobalFocusChangeListener
            // Corrects focus only within 1.5 s of an up/down placement, so left/right moves and
            // later moves are left alone.
            if ((lastKey == KeyEvent.KEYCODE_DPAD_DOWN || lastKey == KeyEvent.KEYCODE_DPAD_UP) &&
                SystemClock.uptimeMillis() - lastMoveAt <= 1500) {
                val want = lastTarget?.get()
                if (now === want) return@addOnGlobalFocusChangeListener
                var v: View? = now
                while (v != null) {
                    if (v.parent === shelves) {
                        // Posted so that the correction runs after the current focus change has
                        // finished.
                        post {
                            if (want != null && want.isAttachedToWindow && want.isShown) {
                                placing = true
                                try { want.requestFocus() } finally { placing = false }
                            } else refocus()
                        }
                        return@addOnGlobalFocusChangeListener
                    }
                    v = v.parent as? View
                }
            }
        }
    }

    private fun resume(p: Progress) {
        // Splits only at the first colon, so the id keeps any colons after it.
        val (type, id) = p.key.split(":", limit = 2).let { it[0] to it[1] }
        if (type == "m") {
            host.play(PlayItem("m", id, p.name, p.dur, p.pos, p.poster))
            return
        }
        // Episodes need the show's episode list to build their play item, so it is fetched first.
        Bg.run({ Repo.info("s", p.show) }, { d, e ->
            if (d == null) {
                host.toast("Couldn't open that episode: ${e?.message ?: ""}")
                return@run
            }
            val i = d.episodes.indexOfFirst { it.id == id }
            if (i < 0) {
                host.toast("That episode isn't listed any more.")
                return@run
            }
            host.play(Repo.episodeItem(d, i, p.pos))
        })
    }

    private inner class CardVH(val card: PosterCard) : RecyclerView.ViewHolder(card)

    /**
     * Reads the shelf from the row holder each time, so rebinding the row to another shelf changes
     * what these cards show.
     */
    private inner class CardsAdapter(val shelf: ShelfVH, val wide: Boolean)
        : RecyclerView.Adapter<CardVH>() {
        override fun getItemCount() = shelf.shelf?.items?.size ?: 0
        override fun onCreateViewHolder(p: ViewGroup, t: Int): CardVH =
            CardVH(PosterCard(p.context, wide).apply {
                layoutParams = RecyclerView.LayoutParams(-2, -2).apply { rightMargin = dp(p.context, 16) }
            })
        /**
         * A missing shelf or an index past the end leaves the card as it was.
         */
        override fun onBindViewHolder(h: CardVH, pos: Int) {
            val s = shelf.shelf ?: return
            val item = s.items.getOrNull(pos) ?: return
            when (item) {
                is VodItem -> {
                    h.card.set(item.name, listOfNotNull(
                        item.year.takeIf { it > 0 }?.toString(),
                        if (item.rating > 0) "★ %.1f".format(item.rating) else null
                    ).joinToString("  ·  "), item.poster)
                    h.card.setOnClickListener { host.openDetails(item.kind, item.id) }
                    h.card.onFocused = { alignShelf(shelf) }
                }
                is Progress -> {
                    // For example, pos 1500 of dur 6000 gives 0.25 watched and 4500 remaining; a
                    // zero duration shows no progress.
                    val f = if (item.dur > 0) item.pos / item.dur.toFloat() else 0f
                    val remain = max(0L, item.dur - item.pos)
                    val sub = (if (item.showName.isNotEmpty()) "S${item.season} E${item.ep} · " else "") +
                        Fmt.hms(remain) + " left"
                    h.card.set(item.showName.ifEmpty { item.name }, sub, item.poster, f)
                    h.card.setOnClickListener { resume(item) }
                    h.card.onFocused = { alignShelf(shelf) }
                }
            }
        }
    }

    /**
     * shelf is the Shelf bound to this row, or null before the first bind.
     */
    inner class ShelfVH(v: LinearLayout, val title: TextView, val rv: RecyclerView) : RecyclerView.ViewHolder(v) {
        var shelf: Shelf? = null
    }

    // Row children: 0 divider, 1 title, 2 cards, 3 hero or mood buttons.
    private inner class ShelvesAdapter : RecyclerView.Adapter<ShelfVH>() {
        override fun getItemCount() = data.size
        /**
         * Type 3 is the hero row, 2 the mood row, 1 a wide shelf (which takes widePool) and 0 a
         * poster shelf.
         */
        override fun getItemViewType(position: Int) = when {
            data[position].title == HERO -> 3
            data[position].title == MOODS -> 2
            data[position].wide -> 1
            else -> 0
        }
        override fun onCreateViewHolder(p: ViewGroup, t: Int): ShelfVH {
            val ctx = p.context
            val row = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(-1, -2)
                clipChildren = false; clipToPadding = false }
            val title = ctx.label(24f, Col.TEXT, true).apply { setPadding(dp(ctx, 16), dp(ctx, 4), dp(ctx, 16), dp(ctx, 4))
                setCompoundDrawablesRelative(GradientDrawable().apply { setColor(Col.FOCUS); cornerRadius = dpf(ctx, 3f); setSize(dp(ctx, 6), dp(ctx, 28)) }, null, null, null)
                compoundDrawablePadding = dp(ctx, 12) }
            // A thin divider line above each shelf title.
            row.addView(View(ctx).apply { setBackgroundColor(Col.bg(0) or 0x33ffffff) },
                LinearLayout.LayoutParams(-1, dp(ctx, 1)).apply { leftMargin = dp(ctx, 44); rightMargin = dp(ctx, 44); topMargin = dp(ctx, 14); bottomMargin = dp(ctx, 8) })
            val rv = RecyclerView(ctx).apply {
                layoutManager = LinearLayoutManager(ctx, RecyclerView.HORIZONTAL, false).apply {
                    initialPrefetchItemCount = 8 }
                setRecycledViewPool(if (t == 1) widePool else posterPool)
                itemAnimator = null; clipToPadding = false
                clipChildren = false
                setPadding(dp(ctx, 44), dp(ctx, 8), dp(ctx, 44), dp(ctx, 8)) }
            row.addView(title, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(ctx, 32) })
            row.addView(rv, LinearLayout.LayoutParams(-1, -2))
            val vh = ShelfVH(row, title, rv)
            if (t == 3) {
                // touch layout: the hero itself becomes the first row
                title.visibility = View.GONE
                rv.visibility = View.GONE
                row.getChildAt(0).visibility = View.GONE
                (heroBox.parent as? ViewGroup)?.removeView(heroBox)
                row.addView(heroBox, LinearLayout.LayoutParams(-1, heroHeight()).apply {
                    bottomMargin = dp(ctx, 4)
                })
                return vh
            }
            if (t == 2) {
                // The mood row hides its card list and adds its pills as child 3 inside a
                // horizontal scroller.
                rv.visibility = View.GONE; title.text = "Mood"
                val pills = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
                    setPadding(dp(ctx, 44), dp(ctx, 4), dp(ctx, 44), dp(ctx, 4)) }
                val library = ctx.button(if (kind == "m") "▦ Show all movies" else "▦ Show all TV shows", true) { openLibrary() }
                pills.addView(library, LinearLayout.LayoutParams(-2, dp(ctx, 42)).apply { rightMargin = dp(ctx, 22) })
                for ((name, _) in listOf("All" to null) + moods) {
                    val b = ctx.button(name, (mood ?: "All") == name) {
                        // A new mood rebinds every row, so category rows hide or reappear and the
                        // pill marks update.
                        mood = if (name == "All") null else name
                        shelves.adapter?.notifyDataSetChanged() }
                    pills.addView(b, LinearLayout.LayoutParams(-2, dp(ctx, 42)).apply { rightMargin = dp(ctx, 10) })
                }
                row.addView(HorizontalScrollView(ctx).apply { isHorizontalScrollBarEnabled = false; addView(pills) })
            }
            else {
                rv.adapter = CardsAdapter(vh, t == 1)
                rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
                        val s = vh.shelf ?: return
                        val lm = r.layoutManager as? LinearLayoutManager ?: return
                        // next page once the last loaded card comes into view
                        if (lm.findLastVisibleItemPosition() >= s.items.size - 1) loadMore(s, vh)
                    }
                })
            }
            return vh
        }
        override fun onBindViewHolder(h: ShelfVH, p: Int) {
            val s = data[p]
            // Stored before the early returns, so every row type knows its shelf.
            h.shelf = s
            if (s.title == HERO) return
            if (s.title == MOODS) {
                // mark the selected mood; child 0 is the "show all" button
                val row = (h.itemView as ViewGroup).getChildAt(3) as ViewGroup
                val pills = row.getChildAt(0) as ViewGroup
                // Index 0 is the library button and is skipped. Each pill drops its old marker and
                // is marked again only if selected: with mood "Scary", that pill reads "● Scary",
                // and "All" is marked when mood is null.
                for (i in 1 until pills.childCount) { val b = pills.getChildAt(i) as TextView; val name = b.text.toString().removePrefix("● "); b.text = (if ((mood ?: "All") == name) "● " else "") + name }
                return
            }
            if (s.cat != null && mood != null && !moodOf(s.title, mood!!)) {
                // Categories that fail the mood filter take zero height as well as GONE, so no gap
                // is left.
                h.itemView.visibility = View.GONE; h.itemView.layoutParams = RecyclerView.LayoutParams(-1, 0); return
            }
            // empty fixed shelves collapse; categories stay and load their items
            h.itemView.visibility = if (s.items.isNotEmpty() || s.cat != null) View.VISIBLE else View.GONE
            // Empty fixed shelves collapse to zero height; categories stay visible while their
            // first page loads.
            h.itemView.layoutParams = RecyclerView.LayoutParams(-1, if (s.items.isNotEmpty() || s.cat != null) -2 else 0)
            h.title.text = Repo.cleanTitle(s.title).replace(TITLE_NOISE, "") + if (s.total > 0) "   ·   ${s.total}" else ""
            h.rv.adapter?.notifyDataSetChanged()
            // A rebound row starts again from its first card.
            h.rv.scrollToPosition(0)
            // A category with no items yet loads its first page when it is bound.
            if (s.items.isEmpty() && s.cat != null) loadMore(s, h)
        }
    }
}
