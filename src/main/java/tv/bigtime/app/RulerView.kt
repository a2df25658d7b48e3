/*
 * Draws the time ruler for a two-hour (7200 s) window starting at st.winStart. It puts a tick and
 * a time label every half hour and, when the current time falls inside the window, a triangle
 * pointing down to the bottom edge.
 */
package tv.bigtime.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.view.View

class RulerView(ctx: Context, private val st: GuideState) : View(ctx) {
    private val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = ctx.dpf(13f); color = Col.DIM }
    private val tick = Paint().apply { color = Col.FAINT; strokeWidth = ctx.dpf(1f) }
    private val now = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Col.LIVE }
    /**
     * Reused on every draw instead of allocating a new Path in onDraw.
     */
    private val tri = Path()

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        // Pixels per second; e.g. a width of 1440 gives 0.2, so the ticks fall at 0, 360, 720 and
        // 1080 px.
        val px = w / 7200L
        // Ticks start at winStart itself, so they land on half hours only if winStart does.
        var t = st.winStart
        while (t < st.winStart + 7200L) {
            val x = ((t - st.winStart) * px)
            // Ticks fill the lower 45% of the height; labels sit 6 dp to the right.
            c.drawLine(x, h * 0.55f, x, h, tick)
            c.drawText(Fmt.t(t), x + context.dpf(6f), h * 0.62f, tp)
            t += 1800
        }
        // e.g. 900 s after winStart at 0.2 px/s gives 180 px.
        val nx = ((Fmt.nowSec() - st.winStart) * px)
        if (nx in 0f..w) {
            val s = context.dpf(6f)
            tri.reset()
            // The triangle is 12 dp wide and 8.4 dp tall, with its tip on the bottom edge.
            val ty = h - s * 1.4f
            tri.moveTo(nx - s, ty); tri.lineTo(nx + s, ty); tri.lineTo(nx, h); tri.close()
            c.drawPath(tri, now)
        }
    }
}
