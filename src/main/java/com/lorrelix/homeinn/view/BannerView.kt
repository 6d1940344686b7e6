/*
 * Shows a looping, horizontally swipeable carousel of images, either as full-width slides or as a
 * gallery with smaller pages stacked behind the current one. Touch drags and the AutoScroller both
 * change one scrollOffset. Drawing reads that offset with currentPosition to place the current,
 * previous and next pages. When a settle ends with the offset at ±width, the scroller moves
 * currentPosition and resets the offset to zero. Images are stored by URL in imageDrawables and
 * loaded with Glide the first time a draw finds no entry, with a placeholder drawn until then.
 * Auto-play posts a delayed one-page scroll, and every finished settle posts it again while
 * auto-play is on.
 */
package com.lorrelix.homeinn.view

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.view.ViewCompat
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.Interpolator
import android.widget.OverScroller

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.lorrelix.homeinn.R
import com.lorrelix.homeinn.drawable.DotIndicatorDrawable
import com.lorrelix.homeinn.drawable.DrawableWrapper
import com.lorrelix.homeinn.drawable.PlaceholderDrawable

import kotlin.math.roundToInt

/**
 * Handles every touch itself, since onTouchEvent only ever returns true, and draws all pages
 * directly in onDraw without child views.
 */
class BannerView : View {
    /**
     * Horizontal shift of the pages in pixels, which the scroller keeps within [-width, width]. A
     * positive value shows the previous page on the left, a negative value shows the next page on
     * the right, and zero means the pages are at rest.
     */
    private var scrollOffset: Float = 0f
    /**
     * Index into imageUrls of the page shown at rest. AutoScroller.run wraps it at both ends, and
     * it resets to 0 when a shorter list is set.
     */
    private var currentPosition: Int = 0
    private var showIndicator = false
    private var isAutoPlaying = false
    /**
     * Set at release when the speed passes the minimum fling velocity. It is cleared only by
     * cancelAutoScroll, which every ACTION_DOWN calls.
     */
    private var isFlinging = false
    /**
     * The setter ignores a repeated value. Any change to IDLE or DRAGGING runs cancelAutoScroll,
     * which stops the scroller and drops a pending auto-play start.
     */
    var scrollState: Int = SCROLL_STATE_IDLE
        private set(value) {
            if (value == field) {
                return
            }
            field = value
            if (value != SCROLL_STATE_SETTLING) {
                cancelAutoScroll()
            }
        }
    private var downX = 0
    private var downY = 0
    /**
     * Last position applied to the drag. It is updated only on ACTION_DOWN and while dragging, so
     * before a drag begins dx is measured from the down point.
     */
    private var lastX: Int = 0
    private var lastY: Int = 0
    private val touchSlop: Int
    private val minFlingVelocity: Int
    private val maxFlingVelocity: Int

    /**
     * Obtained on the first touch event and reused for every later gesture; it is cleared on down
     * and on release.
     */
    private var velocityTracker: VelocityTracker? = null
    private val autoScroller = AutoScroller()

    private var placeholderDrawable: PlaceholderDrawable? = null
    private val indicatorDrawable = DotIndicatorDrawable()
    /**
     * Axis locked for the current gesture once movement passes the touch slop. resetScroll and
     * snapToPage set it back to SCROLL_NONE.
     */
    private var scrollDirection = SCROLL_NONE

    /**
     * The default listeners are no-op objects, so calls never need a null check.
     */
    private var pageListener: ((Int) -> Unit) = DefaultPageListener
    private val scrollInterpolator: Interpolator =
        QuinticEaseOutInterpolator
    private var itemClickListener: (Int) -> Unit = DefaultItemClickListener
    
    /**
     * Picks the drawing mode in onDraw and decides whether loaded non-GIF images are wrapped.
     */
    private var bannerType = SCROLL
    
    private var imageUrls: Array<String> = arrayOf()
    /**
     * Drawables keyed by URL, or by the drawable's toString for setImageDrawables. When an entry
     * is missing or null, the draw code shows the placeholder and starts a load. Entries are never
     * removed, so images loaded for an earlier list are reused.
     */
    private val imageDrawables = HashMap<String, Drawable?>()

    /**
     * Only the drawable of the current page causes a redraw of this view; any other drawable is
     * passed to the View default.
     */
    override fun invalidateDrawable(drawable: Drawable) {
        if (verifyDrawable(drawable)) {
            invalidate()
        } else {
            super.invalidateDrawable(drawable)
        }
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        // Only the drawable at currentPosition counts as this view's own, so frames from
        // off-screen animated pages do not redraw it.
        val url = imageUrls.getOrNull(currentPosition)
        return (url != null && who === imageDrawables[url]) || super.verifyDrawable(who)
    }

    /**
     * Stopping auto-play here removes the delayed start, so no action stays posted after the view
     * is detached.
     */
    override fun onDetachedFromWindow() {
        stopAutoPlay()
        super.onDetachedFromWindow()
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttrs: Int) : super(context, attrs, defStyleAttrs) {

        val viewConfiguration = ViewConfiguration.get(context)
        touchSlop = viewConfiguration.scaledTouchSlop
        minFlingVelocity = viewConfiguration.scaledMinimumFlingVelocity
        maxFlingVelocity = viewConfiguration.scaledMaximumFlingVelocity
        val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.default_app_icon, context.theme)
        val color = Color.parseColor("#cdcdcd")
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0f, context.resources.displayMetrics)
        // One placeholder, with zero dp padding, is shared by every page that has no loaded image.
        placeholderDrawable = PlaceholderDrawable(drawable, color, padding, 0.5f)

        // 关闭硬件加速
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

    }

    fun setIndicatorStyle(color: Int,
                          size: Int,
                          spacing: Int) {
        indicatorDrawable.setDotColor(color)
        indicatorDrawable.setDotSize(size)
        indicatorDrawable.setDotSpacing(spacing)
    }

    fun setIndicatorMargins(left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int) {
        indicatorDrawable.setMargins(left, top, right, bottom)
    }

    fun setIndicatorGravity(gravity: Int) {
        indicatorDrawable.setGravity(gravity)
    }

    fun setShowIndicator(showIndicator: Boolean) {
        this.showIndicator = showIndicator
        postInvalidate()
    }

    fun setItemClick(click: (Int)->Unit) {
        itemClickListener = click
    }
    
    /**
     * Drawables that are already loaded keep the wrapping chosen when they finished loading.
     */
    fun setBannerType(type:Int){
        bannerType = type
        postInvalidate()
    }

    /**
     * Each drawable's toString is its key and is stored right away, so draws find every entry and
     * never reach loadImage. Two drawables with equal strings share one entry.
     */
    fun setImageDrawables(ds: Array<Drawable>) {
        imageUrls = Array(ds.size) { "" }
        ds.forEachIndexed { i, drawable ->
            imageUrls[i] = drawable.toString()
            imageDrawables[drawable.toString()] = drawable
        }
        indicatorDrawable.setCount(ds.size)
        if (currentPosition >= ds.size) currentPosition = 0
        postInvalidate()
    }

    fun setImageUrls(url: Array<String>) {
        // Stores the caller's array itself, not a copy, so later writes to that array change what
        // is drawn.
        this.imageUrls = url
        if (currentPosition >= url.size) currentPosition = 0
        indicatorDrawable.setCount(url.size)
        postInvalidate()
    }

    fun setImageUrls(url: ArrayList<String>) {
        imageUrls = Array(url.size) { "" }
        // toArray fills the pre-sized array. The position check after it keeps currentPosition a
        // valid index, or 0 for an empty list.
        imageUrls = url.toArray(imageUrls)
        if (currentPosition >= url.size) currentPosition = 0
        indicatorDrawable.setCount(url.size)
        postInvalidate()
    }

    /**
     * The flag is cleared first, so a settle that finishes later does not post the delayed start
     * again.
     */
    fun stopAutoPlay() {
        isAutoPlaying = false
        autoScroller.cancelDelayed()
        autoScroller.stop2()
    }

    fun startAutoPlay() {
        // A single page has nothing to scroll to, so auto-play needs at least two URLs.
        if(imageUrls.size > 1) {
            isAutoPlaying = true
            autoScroller.postDelayedStart()
        }
    }

    fun setPageListener(lis: (Int) -> Unit) {
        this.pageListener = lis
    }

    override fun onTouchEvent(e: MotionEvent?): Boolean {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain()
        }
        // Copy of the event, added to the velocity tracker only after the switch. At ACTION_UP the
        // velocity therefore comes from the earlier events of the gesture. The copy is recycled
        // before returning.
        val vtev = MotionEvent.obtain(e)
        val action = e?.actionMasked
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                velocityTracker?.clear()
                // A new touch stops any running settle or pending auto-play and clears isFlinging.
                cancelAutoScroll()
                // Adding 0.5 before truncating rounds non-negative coordinates to the nearest
                // pixel.
                lastX = (e!!.x + 0.5f).toInt()
                downX = lastX
                lastY = (e.y + 0.5f).toInt()
                downY = lastY
            }
            MotionEvent.ACTION_MOVE -> {

                if (imageUrls.size > 1) {
                    val x = (e!!.x + 0.5f).toInt()
                    val y = (e.y + 0.5f).toInt()
                    var dx = lastX - x
                    val tdx = downX - x
                    val tdy = downY - y
                    // Horizontal is tested first, so a move that passes the slop on both axes in
                    // one event locks horizontal. Once vertical is locked, the banner ignores the
                    // rest of the gesture.
                    if (scrollDirection == SCROLL_NONE && Math.abs(tdx) > touchSlop) {
                        scrollDirection = SCROLL_H
                    }
                    if (scrollDirection == SCROLL_NONE && Math.abs(tdy) > touchSlop) {
                        scrollDirection = SCROLL_V
                    }
                    if (scrollState != SCROLL_STATE_DRAGGING && scrollDirection == SCROLL_H) {
                        // On the first dragging step the slop is taken off the distance, so the
                        // page moves on from the slop boundary instead of jumping. Example: slop
                        // 16, down at x=100, first move at x=130 gives dx = 100-130 = -30, reduced
                        // to -14, so scrollOffset grows by 14.
                        dx = if (dx > 0) dx - touchSlop else dx + touchSlop
                        scrollState = SCROLL_STATE_DRAGGING
                    }
                    if (scrollState == SCROLL_STATE_DRAGGING) {
                        lastX = x
                        lastY = y
                        if (imageUrls.size > 1 && onDragDelta(dx, 0, vtev)) {
                            // Once the banner has taken horizontal movement, the parent is asked
                            // not to intercept the rest of the gesture.
                            parent.requestDisallowInterceptTouchEvent(true)
                        }
                    }
                }
            }
            // A cancelled gesture is handled exactly like a release.
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                velocityTracker?.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                val vx = velocityTracker?.xVelocity ?: 0f
                if (vx != 0f && Math.abs(vx) > minFlingVelocity) {
                    isFlinging = true
                }
                // A release that stays within the slop on both axes and is not a fling counts as a
                // tap on the current page. Any other release settles to a page.
                if (Math.abs(downX - e!!.x) < touchSlop && Math.abs(downY - e.y) < touchSlop &&
                        !isFlinging) {
                    // 单击事件
                    itemClickListener(currentPosition)
                    resetScroll()
                } else {
                    // 手指释放
                    if (imageUrls.size > 1) {
                        snapToPage()
                    } else {
                        resetScroll()
                    }
                }
            }
        }

        velocityTracker?.addMovement(vtev)
        vtev.recycle()
        // The event is consumed in every case, so this view gets the whole gesture.
        return true
    }

    /**
     * Returns the pages to rest with no animation. It posts the delayed auto-play start again if
     * auto-play is on, and leaves scrollState unchanged.
     */
    private fun resetScroll() {
        velocityTracker?.clear()
        this.scrollOffset = 0f
        this.scrollDirection = SCROLL_NONE
        postInvalidate()
        if (this.isAutoPlaying) {
            this.autoScroller.postDelayedStart()
        }
    }

    /**
     * Chooses where a released drag settles. The scroller's dx is subtracted from scrollOffset: a
     * negative dx pushes the offset toward +width (previous page), a positive dx toward -width
     * (next page). A step that crosses zero ends the settle at rest.
     */
    private fun snapToPage() {
        val xvelocity = velocityTracker?.xVelocity ?: 0f
        this.scrollDirection = SCROLL_NONE
        velocityTracker?.clear()

        if (!isFlinging) {
            // Past half the width, the drag completes to the neighbour it shows. Example: width
            // 1000, offset 600 scrolls dx -1000 and is clamped when the offset reaches 1000, which
            // moves to the previous page.
            if (Math.abs(scrollOffset) > width / 2) {
                if (scrollOffset > 0) {
                    autoScroller.smoothScrollTo(-width, 0, 1000)
                } else {
                    autoScroller.smoothScrollTo(width, 0, 1000)
                }
            } else {
                // Within half the width, the scroll heads back toward zero. Example: offset 300
                // scrolls dx +1000 and stops as soon as the offset would cross zero, leaving
                // currentPosition unchanged.
                if (scrollOffset > 0) {
                    autoScroller.smoothScrollTo(width, 0, 1000)
                } else if (scrollOffset < 0) {
                    autoScroller.smoothScrollTo(-width, 0, 1000)
                } else {
                    resetScroll()
                }
            }
        } else {
            // A fling follows the release direction whatever the distance: rightward speed goes to
            // the previous page, leftward to the next. The 3000 passed as velocity gives a shorter
            // duration than the 1000 used for slow releases.
            if (xvelocity > 0) {
                autoScroller.smoothScrollTo(-width, 0, 3000)
            } else {
                autoScroller.smoothScrollTo(width, 0, 3000)
            }
        }
    }

    /**
     * Applies one drag step and reports whether anything moved. dy and event are not read.
     */
    private fun onDragDelta(dx: Int, dy: Int, event: MotionEvent): Boolean {
        if (imageUrls.isNotEmpty() && dx != 0) {
            scrollOffset -= dx.toFloat()
            postInvalidate()
        }
        return dx != 0
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The indicator receives the full view bounds after every layout.
        indicatorDrawable.setBounds(0, 0, width, height)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Any other bannerType value draws nothing.
        when(bannerType){
            SCROLL -> {
                drawSlidingCarousel(canvas)
            }
            
            GALLERY -> {
                drawScaledCarousel(canvas)
            }
        }
    }
    
    /**
     * 画廊效果
     */
    private fun drawScaledCarousel(canvas: Canvas?){
        // saveId falls back to 0 when canvas is null. The gallery mode draws no indicator.
        val saveId = canvas?.save()?:0
        val paddingX = 90
        // Every gallery page uses the same rectangle, starting 45 px from the left and 0.9 ×
        // (width − 90) wide. Example: width 1090 gives left 45 and right 945. Scaling pivots on
        // ((width − 90) × 0.9, height / 2).
        val originRect = RectF(paddingX/2f, 0f, (width - paddingX) * 0.9f + paddingX/2f, height.toFloat())

        if (imageUrls.isEmpty() || canvas == null) {
            canvas?.restoreToCount(saveId)
            return
        }

        // 绘制后面第二张，drawable区域宽度为(w - 90) * 0.9，偏移量：(scrollOffset/width * 0.05 + 0.1)*(w - 90)
        // 缩放比例为 0.8 - scrollOffset/width * 0.1
        if (imageUrls.size > 2 && scrollOffset <= 0) {
            // Pages are drawn back to front with rising alpha: 150, then 200, then 255. The
            // second-next page appears only with more than two images and while the previous page
            // is not being shown. Its index wraps by subtracting the size, e.g. 3 images at
            // position 2 gives 4 − 3 = 1. At offset -width it reaches translate 0.05 and scale
            // 0.9, the next page's resting values, so it slides into that slot.
            val tmpPos = if (currentPosition + 2 >= imageUrls.size) {
                (currentPosition + 2) - imageUrls.size
            } else {
                currentPosition + 2
            }
            val drawableSaveId = canvas.save()
            canvas.translate(((scrollOffset / width) * 0.05f + 0.1f) * (width - paddingX), 0f)
            canvas.scale((-scrollOffset) / width * 0.1f + 0.8f, (-scrollOffset) / width * 0.1f + 0.8f, (width - paddingX) * 0.9f, height / 2f)
            val drawable = imageDrawables[imageUrls[tmpPos]]
            if (drawable != null) {
                // Alpha is set on the shared drawable itself, so it stays until the next draw sets
                // it again.
                drawable.alpha = 150
                drawable.setBounds(originRect.left.toInt(),
                        originRect.top.toInt(),
                        originRect.right.toInt(),
                        originRect.bottom.toInt())
                drawable.draw(canvas)
            } else {
                placeholderDrawable?.alpha = 150
                placeholderDrawable?.setBounds(originRect.left.toInt(),
                        originRect.top.toInt(),
                        originRect.right.toInt(),
                        originRect.bottom.toInt())
                placeholderDrawable?.draw(canvas)
                loadImage(imageUrls[tmpPos])
            }
            canvas.restoreToCount(drawableSaveId)
        }

        // 绘制右侧即将进入的
        if (imageUrls.size > 1) {
            val tmpPos = if (currentPosition + 1 == imageUrls.size) {
                0
            } else {
                currentPosition + 1
            }
            val drawableSaveId = canvas.save()
            // At rest the next page sits at translate 0.05 × (width − 90) and scale 0.9; at offset
            // -width it reaches 0 and 1.0, the current page's place. Example: width 1090, offset
            // -545 gives translate 25 and scale 0.95.
            canvas.translate(((scrollOffset / width) * 0.05f + 0.05f) * (width - paddingX), 0f)
            canvas.scale(((-scrollOffset) / width) * 0.1f + 0.9f, ((-scrollOffset) / width) * 0.1f + 0.9f, (width - paddingX) * 0.9f, height / 2f)
            val drawable = imageDrawables[imageUrls[tmpPos]]
            if (drawable != null) {
                drawable.alpha = 200
                drawable.setBounds(originRect.left.toInt(),
                        originRect.top.toInt(),
                        originRect.right.toInt(),
                        originRect.bottom.toInt())
                drawable.draw(canvas)
            } else {
                placeholderDrawable?.alpha = 200
                placeholderDrawable?.setBounds(originRect.left.toInt(),
                        originRect.top.toInt(),
                        originRect.right.toInt(),
                        originRect.bottom.toInt())
                placeholderDrawable?.draw(canvas)
                loadImage(imageUrls[tmpPos])
            }
            canvas.restoreToCount(drawableSaveId)
        }

        // 绘制当前的那个
        var drawableSaveId: Int
        var drawable: Drawable?

        drawableSaveId = canvas.save()
        // Toward the next page, the current page slides off to the left unscaled.
        if (scrollOffset <= 0) {
            canvas.translate(scrollOffset, 0f)
        } else {
            // Toward the previous page, the current page shrinks back into the next slot, reaching
            // translate 0.05 × (width − 90) and scale 0.9 at offset width.
            canvas.translate(((scrollOffset / width) * 0.05f) * (width - paddingX), 0f)
            canvas.scale((-scrollOffset) / width * 0.1f + 1f, (-scrollOffset) / width * 0.1f + 1f, (width - paddingX) * 0.9f, height / 2f)
        }
        drawable = imageDrawables[imageUrls[currentPosition]]
        if (drawable != null) {
            drawable.alpha = 255
            drawable.setBounds(originRect.left.toInt(),
                    originRect.top.toInt(),
                    originRect.right.toInt(),
                    originRect.bottom.toInt())
            drawable.draw(canvas)
        } else {
            placeholderDrawable?.alpha = 255
            placeholderDrawable?.setBounds(originRect.left.toInt(),
                    originRect.top.toInt(),
                    originRect.right.toInt(),
                    originRect.bottom.toInt())
            placeholderDrawable?.draw(canvas)
            loadImage(imageUrls[currentPosition])
        }
        canvas.restoreToCount(drawableSaveId)

        // The previous page is drawn last, on top, sliding in from the left by scrollOffset −
        // width. This test counts drawables in the map, not URLs.
        if (scrollOffset > 0 && imageDrawables.size > 1) {
            drawableSaveId = canvas.save()
            val tmpPos = if (currentPosition - 1 < 0) imageUrls.size - 1 else currentPosition - 1
            if (scrollOffset > 0) {
                canvas.translate(scrollOffset - width, 0f)
            }
            drawable = imageDrawables[imageUrls[tmpPos]]
            if (drawable != null) {
                drawable.alpha = 255
                drawable.setBounds(originRect.left.toInt(),
                        originRect.top.toInt(),
                        originRect.right.toInt(),
                        originRect.bottom.toInt())
                drawable.draw(canvas)
            } else {
                placeholderDrawable?.alpha = 255
                placeholderDrawable?.setBounds(originRect.left.toInt(),
                        originRect.top.toInt(),
                        originRect.right.toInt(),
                        originRect.bottom.toInt())
                placeholderDrawable?.draw(canvas)
                loadImage(imageUrls[tmpPos])
            }
            canvas.restoreToCount(drawableSaveId)
        }
        canvas.restoreToCount(saveId)
    }
    
    /**
     * 根据offset判断方向，绘制对应图片
     */
    private fun drawSlidingCarousel(canvas: Canvas?){
        // saveId falls back to 0 when canvas is null, and it is only restored on a non-null
        // canvas.
        val saveId = canvas?.save()?:0
        if (imageUrls.isNotEmpty() && canvas != null) {

            // The whole strip of slides moves by scrollOffset; neighbours are drawn one full width
            // to either side of the current page.
            canvas.translate(scrollOffset, 0f)

            // Showing the previous page: its index wraps from 0 to the last page.
            if (scrollOffset > 0) {
                // 根据offset判断方向，绘制对应图片
                val tmpPos = if (currentPosition - 1 < 0) imageUrls.size - 1 else currentPosition - 1
                var drawable = imageDrawables[imageUrls[currentPosition]]
                if (drawable != null) {
                    // While the strip moves, animations are stopped and callbacks detached, so
                    // animated images freeze mid-swipe. They are started and attached again only
                    // at rest.
                    if (drawable is Animatable) {
                        (drawable as Animatable).stop()
                    }
                    drawable.callback = null
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(canvas)
                } else {
                    placeholderDrawable?.setBounds(0, 0, width, height)
                    placeholderDrawable?.draw(canvas)
                    loadImage(imageUrls[currentPosition])
                }

                val prevSaveId = canvas.save()
                canvas.translate(-width.toFloat(), 0f)
                drawable = imageDrawables[imageUrls[tmpPos]]
                if (drawable != null) {
                    if (drawable is Animatable) {
                        (drawable as Animatable).stop()
                    }
                    drawable.callback = null
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(canvas)
                } else {
                    placeholderDrawable?.setBounds(0, 0, width, height)
                    placeholderDrawable?.draw(canvas)
                    loadImage(imageUrls[tmpPos])
                }
                canvas.restoreToCount(prevSaveId)
            } else if (scrollOffset < 0) {
                // Showing the next page: its index wraps from the last page to 0.
                val tmpPos = if (currentPosition + 1 == imageUrls.size) 0 else currentPosition + 1
                var drawable = imageDrawables[imageUrls[currentPosition]]
                if (drawable != null) {
                    if (drawable is Animatable) {
                        (drawable as Animatable).stop()
                    }
                    drawable.callback = null
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(canvas)
                } else {
                    placeholderDrawable?.setBounds(0, 0, width, height)
                    placeholderDrawable?.draw(canvas)
                    loadImage(imageUrls[currentPosition])
                }
                val nextSaveId = canvas.save()
                canvas.translate(width.toFloat(), 0f)
                drawable = imageDrawables[imageUrls[tmpPos]]
                if (drawable != null) {
                    if (drawable is Animatable) {
                        (drawable as Animatable).stop()
                    }
                    drawable.callback = null
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(canvas)
                } else {
                    placeholderDrawable?.setBounds(0, 0, width, height)
                    placeholderDrawable?.draw(canvas)
                    loadImage(imageUrls[tmpPos])
                }
                canvas.restoreToCount(nextSaveId)
            } else {
                val drawable = imageDrawables[imageUrls[currentPosition]]
                if (drawable != null) {
                    // At rest only the current page animates. This view is its callback, so its
                    // frames reach invalidateDrawable.
                    if (drawable is Animatable && !(drawable as Animatable).isRunning) {
                        (drawable as Animatable).start()
                    }
                    drawable.callback = this
                    drawable.setBounds(0, 0, width, height)
                    drawable.draw(canvas)
                } else {
                    placeholderDrawable?.setBounds(0, 0, width, height)
                    placeholderDrawable?.draw(canvas)
                    loadImage(imageUrls[currentPosition])
                }
            }
        }

        // Restoring before drawing the indicator keeps the indicator fixed while the pages move.
        canvas?.restoreToCount(saveId)

        if (showIndicator && canvas != null) {
            // Covers a draw that happens before the first layout has set the bounds.
            if (indicatorDrawable.bounds.width() == 0) {
                indicatorDrawable.setBounds(0, 0, width, height)
            }
            // Passes the offset as a fraction of the width, e.g. -250 of 1000 gives -0.25,
            // together with the current index.
            indicatorDrawable.setScrollProgress(scrollOffset / getWidth(), currentPosition)
            indicatorDrawable.draw(canvas)
        }
    }

    /**
     * Starts an asynchronous Glide load unless the hosting Activity is finishing. The result is
     * stored under url and a redraw is posted, so the draw code picks it up. It is called from
     * every draw that still finds no entry for the URL.
     */
    private fun loadImage(url: String) {
        if ((context as Activity?) != null && !(context as Activity).isFinishing) {
            // The suffix is the text after the last dot. With no dot, lastIndexOf gives -1 and the
            // whole URL is compared. Only exactly lower-case gif takes the GIF path.
            val suffix = url.substring(url.lastIndexOf(".") + 1, url.length)
            if (suffix == "gif") {
                if ((context as Activity?) != null && !(context as Activity).isFinishing) {
                    Glide.with(context as Activity)
                        .asGif()
                        .load(url)
                        .into(object : CustomTarget<GifDrawable>() {
                            override fun onResourceReady(resource: GifDrawable,
                                                         transition: Transition<in GifDrawable>?) {
                                // GIFs are stored unwrapped, so they stay Animatable for the draw
                                // code.
                                imageDrawables[url] = resource
                                postInvalidate()
                            }

                            override fun onLoadCleared(drawable: Drawable?) {}
                        })
                }
            } else {
                if ((context as Activity?) != null && !(context as Activity).isFinishing) {
                    Glide.with(context as Activity)
                        .load(url)
                        .into(object : CustomTarget<Drawable>() {
                            override fun onResourceReady(resource: Drawable,
                                                         transition: Transition<in Drawable>?) {
                                // Wrapping depends on bannerType when the load completes, not when
                                // it started.
                                imageDrawables[url] = if(bannerType == SCROLL)DrawableWrapper(resource)else resource
                                postInvalidate()
                            }

                            override fun onLoadCleared(drawable: Drawable?) {}
                        })
                }
            }
        }
    }

    /**
     * The scrollState setter also calls this, so any state change away from settling stops the
     * scroller and drops a pending auto-play start.
     */
    private fun cancelAutoScroll() {
        isFlinging = false
        autoScroller.cancelDelayed()
        autoScroller.stop2()
    }

    /**
     * Drives every animated change of the offset. smoothScrollTo and the delayed auto-play action
     * start an OverScroller. run, posted once per animation frame, feeds its deltas into
     * scrollOffset until a page boundary or zero is reached, then commits the page change.
     */
    private inner class AutoScroller : Runnable {
        /**
         * Scroller position at the previous frame; the difference between frames is what moves
         * scrollOffset.
         */
        private var lastScrollX: Int = 0
        private var lastScrollY = 0
        private var paused = false
        private var restartPending = false
        /**
         * A new OverScroller replaces this one on every scroll start.
         */
        private var scroller: OverScroller = OverScroller(context, scrollInterpolator)
        /**
         * One auto-play step scrolls 1.1 times the screen width toward the next page, with the
         * fling duration. When the view is no wider than the screen, the offset hits the -width
         * clamp before the scroller ends, which finishes the move.
         */
        private val autoScrollAction: Runnable = Runnable {
            val duration = calcDuration((context.resources.displayMetrics.widthPixels * 1.1).toInt(), 0, 3000, 0)
            scroller = OverScroller(context, scrollInterpolator)
            scrollState = SCROLL_STATE_SETTLING
            lastScrollX = 0
            lastScrollY = 0
            scroller.startScroll(0, 0, (context.resources.displayMetrics.widthPixels * 1.1).toInt(), 0, duration)
            scheduleNext()
        }

        override fun run() {
            // Any scheduleNext during this frame only sets restartPending. resume then posts the
            // next frame once, after the state below is settled.
            pause()
            if (scroller.computeScrollOffset()) {
                var outOfBounds = false
                val x = scroller.currX
                val y = scroller.currY
                val dx = x - lastScrollX
                lastScrollX = x
                lastScrollY = y
                var overScroll = 0f
                if (imageUrls.isNotEmpty() && dx != 0) {
                    // Subtracting dx moves the offset opposite to the scroller.
                    var scrollX = scrollOffset - dx
                    overScroll = dx.toFloat()
                    // Clamps at a full page. overScroll becomes the excess, which differs from dx
                    // and so ends the scroll below. Example: width 1000, offset -950, dx 100 gives
                    // -1050, clamped to -1000 with overScroll 50.
                    if (Math.abs(scrollX) > width) {
                        overScroll = Math.abs(scrollX) - width.toFloat()
                        scrollX = if (scrollX > 0) {
                            width.toFloat()
                        } else {
                            -width.toFloat()
                        }
                    } else if (scrollX < 0 && scrollOffset <= 0) {
                    } else if (scrollX > 0 && scrollOffset >= 0) {
                    } else {
                        // Reached when a step crosses or lands on zero. The offset is pinned at 0,
                        // and the zero overScroll ends the scroll.
                        scrollX = 0f
                        overScroll = 0f
                    }

                    this@BannerView.scrollOffset = scrollX
                    postInvalidate()
                }
                if (dx != 0 && overScroll != dx.toFloat()) {
                    outOfBounds = true
                }
                // A zero step while the offset is already at a page boundary or at rest also ends
                // the scroll.
                if (dx == 0 && (Math.abs(scrollOffset) == width.toFloat() || Math.abs(this@BannerView.scrollOffset) == 0f)) {
                    outOfBounds = true
                }
                if (!scroller.isFinished && !outOfBounds) {
                    scheduleNext()
                } else {
                    // Commits the result: +width means the previous page slid fully in, -width the
                    // next one. Any other offset returns to rest without a page change. The
                    // listener is called in every case.
                    if (scrollOffset == width.toFloat()) {
                        currentPosition--
                        if (currentPosition < 0) {
                            currentPosition = imageUrls.size - 1
                        }
                        scrollOffset = 0f
                        postInvalidate()
                    } else if (-scrollOffset == width.toFloat()) {
                        currentPosition++
                        if (currentPosition == imageUrls.size) {
                            currentPosition = 0
                        }
                        scrollOffset = 0f
                        postInvalidate()
                    } else {
                        scrollOffset = 0f
                        postInvalidate()
                    }
                    pageListener(currentPosition)
                    // IDLE must be set before postDelayedStart; otherwise the setter's
                    // cancelAutoScroll would remove the start just posted.
                    scrollState = SCROLL_STATE_IDLE
                    if (isAutoPlaying) {
                        postDelayedStart()
                    }
                }
            }
            resume()
        }

        private fun pause() {
            restartPending = false
            paused = true
        }

        private fun resume() {
            paused = false
            if (restartPending) {
                scheduleNext()
            }
        }

        /**
         * Posts run for the next animation frame after removing any queued copy, so at most one is
         * pending.
         */
        fun scheduleNext() {
            if (paused) {
                restartPending = true
            } else {
                removeCallbacks(this)
                ViewCompat.postOnAnimation(this@BannerView, this)
            }
        }

        fun cancelDelayed() {
            removeCallbacks(autoScrollAction)
        }

        /**
         * Marks the view as settling during the 5000 ms wait, so the setter does not cancel it.
         * Any start already posted is replaced.
         */
        fun postDelayedStart() {
            scrollState = SCROLL_STATE_SETTLING
            cancelDelayed()
            ViewCompat.postOnAnimationDelayed(this@BannerView, autoScrollAction, 5000)
        }

        /**
         * dx is the total scroller travel. vx feeds calcDuration, and its default of 0 selects the
         * distance-based duration.
         */
        fun smoothScrollTo(dx: Int,
                           dy: Int,
                           vx: Int = 0,
                           vy: Int = 0,
                           interpolator: Interpolator = scrollInterpolator) {
            val duration = calcDuration(dx, dy, vx, vy)
            scroller = OverScroller(context, interpolator)
            scrollState = SCROLL_STATE_SETTLING
            lastScrollX = 0
            lastScrollY = 0
            Log.d("bannerview", "start smooth scroll dx = " + dx)
            scroller.startScroll(0, 0, dx, dy, duration)
            scheduleNext()
        }

        /**
         * Sine of the ratio shifted by 0.5: it is 0 at 0.5, negative below and positive above.
         */
        private fun sinEase(f: Float): Float {
            return Math.sin(((f - 0.5f) * 0.4712389167638204.toFloat()).toDouble()).toFloat()
        }

        /**
         * Returns the duration in ms for a scroll of (dx, dy), measured against the view size on
         * the main axis and capped at 2000.
         */
        private fun calcDuration(dx: Int,
                                 dy: Int,
                                 vx: Int,
                                 vy: Int): Int {
            val absDx = Math.abs(dx)
            val absDy = Math.abs(dy)
            val horizontal = absDx > absDy
            val velocity = Math.sqrt((vx * vx + vy * vy).toDouble()).toInt()
            val delta = Math.sqrt((dx * dx + dy * dy).toDouble()).toInt()
            val containerSize = if (horizontal) width else height
            val halfContainerSize = containerSize / 2
            val distanceRatio = Math.min(1.0f, 1.0f * delta / containerSize)
            // distance varies around half the container and equals it when the ratio is 0.5, since
            // sinEase(0.5) is 0.
            val distance = halfContainerSize.toFloat() + halfContainerSize * sinEase(distanceRatio)

            var duration: Int
            if (velocity > 0) {
                // With a velocity, the duration is four times the time to cover distance at that
                // speed. Example: width 1000, dx 500, vx 3000 gives distance 500; 1000 × 500 /
                // 3000 rounds to 167, so the duration is 668 ms. At vx 1000 it would be 2000.
                duration = 4 * (1000 * Math.abs(distance / velocity)).roundToInt()
            } else {
                val pageDelta = (if (horizontal) absDx else absDy).toFloat() / containerSize + 1
                // Without a velocity, the duration is 300 ms per page plus one base page. Example:
                // dx equal to the width gives 2 × 300 = 600 ms.
                duration = ((pageDelta) * 300).toInt()
            }
            return Math.min(duration, 2000)
        }

        /**
         * Stops a running settle by removing the queued frame and aborting the scroller.
         * scrollOffset stays where it is.
         */
        fun stop2() {
            removeCallbacks(this)
            scroller.abortAnimation()

        }

    }

    companion object {
        /**
         * Values of scrollDirection.
         */
        const val SCROLL_NONE = 0
        const val SCROLL_V = 1
        const val SCROLL_H = 2
        /**
         * Values of scrollState.
         */
        const val SCROLL_STATE_IDLE = 0
        const val SCROLL_STATE_DRAGGING = 1
        const val SCROLL_STATE_SETTLING = 2

        /**
         * 幻灯片
         */
        const val SCROLL:Int  =  0x1001

        /**
         * 画廊效果
         */
        const val GALLERY:Int = 0x1010
    }


}
