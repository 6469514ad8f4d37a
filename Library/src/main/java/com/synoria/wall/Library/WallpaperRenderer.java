/*
 * Runs a two-slot frame animation for a live wallpaper engine. The engine passes on surface,
 * visibility, tap, touch, offset and preference events; each handler updates the slot bitmaps, the
 * playback state and the page geometry, and draws straight through the engine's surface holder.
 * Playback is advanceFrame posting animationTask again while the state is RUNNING; taps, hiding
 * and size changes end it by changing the state or removing the task. Frame ids are resource ids,
 * and the next or previous frame is found by arithmetic within each slot's start and count,
 * treating each set as consecutive ids.
 */
package com.synoria.wall.Library;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Draws a two-slot frame-by-frame animation onto a live wallpaper surface. Slot 0 belongs to even
 * home-screen pages and slot 1 to odd pages. Each slot's current frame is the bitmap it holds.
 */
public class WallpaperRenderer {
    /**
     * Low digit is the type from "type_key" (1-4). Ten is added while the surface is wider than
     * tall, so values above ten mean two pages side by side. -1 until preferences or the surface
     * set it.
     */
    private int pageMode=-1;
    /**
     * Width of the source rectangle cut from each frame image; offsetX sets its left edge.
     */
    private int bitmapWidth;
    /**
     * Passes through the stop frame allowed before playback halts, from count_key.
     */
    private int countLimit;
    /**
     * Width of one page in pixels: the surface width in portrait, half of it in landscape.
     */
    private int pageWidth;

    /**
     * Compared with pageMode: greater than this means landscape, where both slots animate and draw
     * together.
     */
    private final int DUAL_MODE_FLAG=10;

    /**
     * Type digits: only types 1 and 2 slide and fling between slots; 3 and 4 always show slot 0.
     */
    private final int TYPE_1=1;
    private final int TYPE_2=2;
    private final int TYPE_3=3;
    private final int TYPE_4=4;

    /**
     * Playback state, -1 until the first surface change sets IDLE; advanceFrame only works while
     * RUNNING.
     */
    private int state=-1;
    private final int STATE_RUNNING=1;
    private final int STATE_PAUSED=2;
    private final int STATE_ANIMATING=3;
    private final int STATE_SCROLL=4;
    private final int STATE_TAP=5;
    private final int STATE_IDLE=6;

    /**
     * Height of the source rectangle, set in onSurfaceChanged.
     */
    private int bitmapHeight=0;

    /**
     * -1 means no surface size yet. onPreferencesChanged recomputes these only once
     * onSurfaceChanged has filled them.
     */
    private int bitmapOffsets[]={-1,-1};
    /**
     * Resource ids per slot: frameStops is the rest frame, frameStarts the first id of its set,
     * and currentFrames the id of the bitmap now held.
     */
    private int frameStops[]={0,0};
    private int frameStarts[]={0,0};
    private int currentFrames[]={0,0};
    /**
     * Left edge of the source crop, nonzero only when the image is cropped in width.
     */
    private int offsetX;
    /**
     * Passes through the stop frame so far; reset to 1 whenever playback restarts.
     */
    private int frameCounter=1;
    private int screenHeight;

    /**
     * Decoded bitmap per slot; every replacement recycles the old one first.
     */
    private Bitmap frameBitmaps[]={null,null};

    /**
     * Slot of the current page; in landscape it is drawn on the left half.
     */
    private int currentIndex = 0;
    private String wallpaperName;

    /**
     * Pixel offsets of the position last handled and of the one before; 0 is page 0 and -pageWidth
     * the last page, as the edge clamp sets.
     */
    private int scrollPosition = -1;
    private int lastScrollPosition = -1;
    /**
     * Width of one launcher page as a fraction of the scroll range. A value of zero or less means
     * no usable step offset has arrived yet.
     */
    private float scrollScale = -1;
    /**
     * False between ACTION_DOWN and ACTION_UP; decides between snapping a slide and following the
     * finger.
     */
    private boolean touchReleased = true;
    /**
     * Set by an edge snap and cleared when a slot lands exactly; while set with scrolling on, a
     * further edge snap skips reloading the slot.
     */
    private boolean edgeReached = false;
    /**
     * From auto_key: resume on show and start on the first offset report.
     */
    private boolean autoAdvance = false;
    /**
     * From scroll_key: whether landing on a page or edge restarts playback.
     */
    private boolean scrollEnabled = false;
    /**
     * Base delay between frames in ms, from animespeed_key.
     */
    private int animationDelay = 105;
    private boolean fastDrawing = true;

    /**
     * Frames in each slot's set, used to wrap ids; offsetModes picks each slot's vertical crop: 1
     * top, 3 bottom, else centre.
     */
    private int frameCounts[]={0,0};
    private int offsetModes[]={0,0};

    private int pendingRestart=0;

    /**
     * Set once a zero step arrives with a finger down; from then on page changes come from
     * finished swipes.
     */
    private boolean flingPending=false;

    /**
     * Offset pixel stored while the finger is down, compared with the offset after release.
     */
    private int dragStartX=-1;

    /**
     * Finger x at down and up; -1 when unset or used up by a fling.
     */
    private float touchDownX=-1;
    private float touchUpX=-1;

    private Resources resources;
    /**
     * onPreferencesChanged reads this object, not its sp argument.
     */
    private SharedPreferences preferences;

    /**
     * Bound to the creating thread's looper, so frames run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * At most one is queued: advanceFrame removes it before each repost, and hiding, surface
     * changes and release remove it too.
     */
    private final Runnable animationTask = new AnimationTask(this);

    /**
     * Constants for one wallpaper from the constructor: crop modes, default stop offsets, frame
     * counts, first ids of both sets, image width and height, and the cycle time in ms used for
     * pacing.
     */
    public int firstOffsetMode;
    public int secondOffsetMode;
    public int defaultStop1;
    public int defaultStop2;
    public int frameCountA;
    public int frameCountB;
    public int baseStart1;
    public int baseStart2;
    public int imageWidth;
    public int canvasHeight;
    public int cycleLength;

    /**
     * Only its surface holder is used, for every draw.
     */
    private WallpaperService.Engine engine;

    /**
     * Filtered, anti-aliased paint for the overlay and portrait frames; landscape frames draw
     * without it.
     */
    private Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.ANTI_ALIAS_FLAG);
    private boolean overlayEnabled;
    private Bitmap overlayBitmap;

    /**
     * Left, top, right and bottom of the overlay box on the surface.
     */
    private int overlayBounds[] = new int[4];


    /**
     * Decodes the overlay bitmap right away. Frame bitmaps wait until preferences and surface size
     * are known.
     */
    public WallpaperRenderer(WallpaperService.Engine engine, Resources resources, SharedPreferences preferences, String wallpaperName, int firstOffsetMode, int secondOffsetMode, int defaultStop1, int defaultStop2, int frameCountA, int frameCountB, int baseStart1, int baseStart2, int imageWidth, int canvasHeight, int cycleLength, int logo) {
        this.engine = engine;
        this.resources = resources;
        this.preferences = preferences;
        this.wallpaperName = wallpaperName;
        this.firstOffsetMode = firstOffsetMode;
        this.secondOffsetMode = secondOffsetMode;
        this.defaultStop1 = defaultStop1;
        this.defaultStop2 = defaultStop2;
        this.frameCountA = frameCountA;
        this.frameCountB = frameCountB;
        this.baseStart1 = baseStart1;
        this.baseStart2 = baseStart2;
        this.imageWidth = imageWidth;
        this.canvasHeight = canvasHeight;
        this.cycleLength = cycleLength;

        // logo is a resource id; the overlay stays decoded until release.
        this.overlayBitmap =  BitmapFactory.decodeResource(this.resources, logo);

        paint.setAntiAlias(true);
        // The overlay starts shown; setAdVisible switches it, taking effect on the next draw.
        overlayEnabled = true;
    }

    /**
     * Recycles every bitmap and cancels any pending frame. The renderer should not draw after
     * this.
     */
    public void release()
    {
        if (frameBitmaps[0] != null) {
            frameBitmaps[0].recycle();
        }
        if (frameBitmaps[1] != null) {
            frameBitmaps[1].recycle();
        }
        if (this.overlayBitmap != null)
        {
            this.overlayBitmap.recycle();
        }
        // No queued frame runs after the bitmaps are recycled.
        handler.removeCallbacks(animationTask);
    }

    /**
     * Maps the launcher's wallpaper offset to a page and a slot. stepX values below -90 are
     * internal markers: -99.9 replays a finger release and -99.8 draws without snapping. With
     * those markers, pixelX is taken as given.
     */
    public void onScrollOffset(float percentageX, float percentageY, float offsetScalar, float stepX, int pixelX, int pixelY)
    {
        // Normal launcher calls get pixelX recomputed from the fraction: 720 wide and 0.5 gives
        // -360.
        if(stepX>-90){
            pixelX = -Math.round(pageWidth*percentageX);
        }
        // First offset report since the step size was unknown.
        if(scrollScale<=0){
            // A positive step is the first usable report: it sets the slot, draws it, and may
            // start playback.
            if(offsetScalar>0){

                // Types 3 and 4 always show slot 0. For the others, -pixelX /
                // (pageWidth*offsetScalar) is rounded to the nearest page, and its parity picks
                // the slot.
                if(pageMode%10==TYPE_4||pageMode%10==TYPE_3){
                    currentIndex=0;
                }else{
                    // Page 480, step 0.25 and pixelX -360 give 360/120 = 3, odd, so slot 1.
                    if (Math.round(-pixelX/(pageWidth*offsetScalar)) % 2 == 0) {
                        currentIndex=0;
                    } else {
                        currentIndex =1;
                    }
                }
                // Starting exactly at either end counts as already at an edge for the snap logic.
                if(percentageX==0.0||percentageX==1.0){
                    edgeReached=true;
                }
                // The chosen slot is drawn first, so it appears even with auto-play off.
                drawFrame();
                frameCounter=1;
                if(autoAdvance){
                    state=STATE_RUNNING;
                    advanceFrame();
                }
                // Both positions start equal, so the next report's edge tests compare against this
                // one.
                scrollPosition=pixelX;
                lastScrollPosition=pixelX;
                // Later reports take the sliding branch, which overwrites this each time; a zero
                // step there sends the next report back here.
                scrollScale=offsetScalar;

            }else if(flingPending){

                // Without step offsets, a page change is inferred from a finished swipe. The
                // finger direction must agree with the direction pixelX moved since touch-down.
                if(touchReleased){
                    // Down 400, up 100, dragStartX 0 and pixelX -120: both differences are
                    // positive, so they agree.
                    if(touchDownX!=-1&&touchUpX!=-1&&touchDownX!=touchUpX&&((touchDownX-touchUpX<0&&dragStartX-pixelX<0)||(touchDownX-touchUpX>0&&dragStartX-pixelX>0))){
                        // pageMode is compared whole here and in the slide branch, so in landscape
                        // (type plus 10) slots never change by fling or slide.
                        if(pageMode==TYPE_1||pageMode==TYPE_2){
                            touchDownX=-1;
                            touchUpX=-1;

                            // Both slots go back to their stop frames before the flip.
                            loadFrame(0);
                            loadFrame(1);
                            frameCounter=1;
                            if(currentIndex==1){
                                currentIndex=0;
                            }else{
                                currentIndex=1;
                            }

                            if(scrollEnabled){

                                state=STATE_RUNNING;
                                advanceFrame();

                            }else{

                                // Without scrolling animation the new slot's stop frame is drawn
                                // still.
                                state=STATE_IDLE;
                                drawFrame();

                            }

                        }
                    }
                }else{
                    // Held finger: remember where the offset stood when the drag began.
                    dragStartX=pixelX;
                }
            }else{
                // Fling detection is armed only by a zero step reported while a finger is down.
                if(offsetScalar<=0&&!touchReleased){
                    // Nothing else happens on this report; the next one starts recording the drag.
                    flingPending=true;
                }
            }
        }else{
            scrollScale=offsetScalar;
            // Nothing to draw when the offset hasn't moved, or is still pressed against page 0 or
            // the last page. The -99.9 replay always falls through.
            if(stepX!=-99.9f&&(scrollPosition==pixelX||(scrollPosition==0&&lastScrollPosition<=pixelX)||(scrollPosition==-pageWidth&&lastScrollPosition>=pixelX ))){
                //position unchanged or still pushing against an edge
            }else if((pageMode==TYPE_1||pageMode==TYPE_2)&&offsetScalar>0){

                // Leaving RUNNING makes advanceFrame do nothing until playback is restarted.
                if(state==STATE_RUNNING||state==STATE_ANIMATING||state==STATE_IDLE){
                    state=STATE_SCROLL;
                }else if(state==STATE_PAUSED){
                    // A slide while hidden is marked TAP, and onVisibilityChanged resumes only
                    // from PAUSED, so showing again then does not restart playback.
                    state=STATE_TAP;
                }

                int slot0Offset;
                int slot1Offset;
                // Nearest page index. For example, page 720 and scalar 0.25 give a page span of
                // 180, and pixelX -300 gives (300+90)/180 = 2.
                int page=(int)((-pixelX+pageWidth*offsetScalar/2)/(pageWidth*offsetScalar));

                // Even page means slot 0 is the page being left or reached and slot 1 is its
                // neighbour. The two offsets stay exactly pageWidth apart.
                if(page%2==0){
                    // Past an even page: pixelX -60 on width 480 and step 0.25 gives slot 0 at
                    // 60*(-480/120) = -240 and slot 1 at 240.
                    if((-pixelX>(pageWidth*offsetScalar)*page)){
                        int pageStart=Math.round(pageWidth*offsetScalar*page);
                        float scaledPage=pageWidth*offsetScalar;
                        page++;
                        slot0Offset=(-pixelX-pageStart)*(-pageWidth/(Math.round(page*scaledPage)-pageStart));
                        slot1Offset=pageWidth+slot0Offset;
                    }else{
                        // Before an even page: page 2 at pixelX -200 gives slot 1 at
                        // -4*(200-240)-480 = -320 and slot 0 at 160.
                        int pageStart=Math.round(pageWidth*offsetScalar*page);
                        float scaledPage=pageWidth*offsetScalar;
                        page--;
                        slot1Offset=pageWidth/(Math.round(page*scaledPage)-pageStart)*(-pixelX-pageStart)-pageWidth;
                        slot0Offset=pageWidth+slot1Offset;
                    }
                }else{
                    if((-pixelX>(pageWidth*offsetScalar)*page)){
                        // Past an odd page: page 1 at pixelX -130 gives slot 0 at -(4*10-480) =
                        // 440 and slot 1 at -40.
                        int pageStart=Math.round(pageWidth*offsetScalar*page);
                        float scaledPage=pageWidth*offsetScalar;
                        page++;
                        slot0Offset=-(pageWidth/(Math.round(page*scaledPage)-pageStart)*(-pixelX-pageStart)-pageWidth);
                        slot1Offset=slot0Offset-pageWidth;
                    }else{
                        // Before an odd page: page 1 at pixelX -60 gives slot 1 at -4*(60-120) =
                        // 240 and slot 0 at -240.
                        int pageStart=Math.round(pageWidth*offsetScalar*page);
                        float scaledPage=pageWidth*offsetScalar;
                        page--;
                        slot1Offset=pageWidth/(Math.round(page*scaledPage)-pageStart)*(-pixelX-pageStart);
                        slot0Offset=slot1Offset-pageWidth;
                    }
                }

                Canvas canvas= null;
                SurfaceHolder surfaceHolder = engine.getSurfaceHolder();

                try {
                    canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        // Both slots are drawn at their offsets, then the overlay; any exception
                        // is dropped and a locked canvas is still posted.
                        canvas.drawBitmap(frameBitmaps[0],new Rect(offsetX,bitmapOffsets[0],offsetX+bitmapWidth,bitmapOffsets[0]+bitmapHeight),new Rect(slot0Offset,0,pageWidth+slot0Offset,screenHeight),null);
                        canvas.drawBitmap(frameBitmaps[1],new Rect(offsetX,bitmapOffsets[1],offsetX+bitmapWidth,bitmapOffsets[1]+bitmapHeight),new Rect(slot1Offset,0,pageWidth+slot1Offset,screenHeight),null);
                        drawOverlay(canvas);
                    }
                } catch (Exception e) {
                } finally {
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }

                // -99.8 calls only paint the position. Skipping the snap logic here is what ends
                // the recursion below.
                if(stepX!=-99.8f){

                    // One page step in pixels.
                    float pageSpan=this.pageWidth*offsetScalar;
                    // With scrollPosition -120 and pixelX -60 this gives pixelDiff -120 + 120 = 0.
                    float currentPixel = -pixelX*2;
                    float pixelDiff = scrollPosition + currentPixel;
                    // lastScrollPosition takes the new offset now; scrollPosition changes only
                    // after the checks below.
                    lastScrollPosition=pixelX;

                    if(touchReleased){
                        // Released near either end and past a full page: snap to the edge and
                        // restart animation there.
                        if(((percentageX<offsetScalar||percentageX>(1.0-offsetScalar))&&(pixelDiff<=0||pixelDiff>=this.pageWidth))){

                            if(pixelDiff<=0){
                                scrollPosition=0;
                            }else{
                                scrollPosition=-this.pageWidth;
                            }

                            // Reload the current slot unless an edge snap with scrolling animation
                            // already happened.
                            if(!edgeReached||!scrollEnabled){
                                loadFrame(currentIndex);
                            }

                            edgeReached=true;

                            // Parity of the snapped page picks the slot, as in the first-report
                            // branch.
                            if (Math.round(-scrollPosition/pageSpan) % 2 == 0) {

                                if(currentIndex!=0){
                                    currentIndex=0;
                                    // The newly chosen slot's held bitmap is drawn before it goes
                                    // back to its stop frame.
                                    drawFrame();
                                    loadFrame(currentIndex);
                                }
                            } else {

                                if(currentIndex!=1){
                                    currentIndex=1;
                                    drawFrame();
                                    loadFrame(currentIndex);
                                }
                            }
                            // Pass counting restarts at every landing.
                            frameCounter=1;
                            if(scrollEnabled){
                                state=STATE_RUNNING;
                                advanceFrame();
                            }else{
                                state=STATE_IDLE;
                                drawFrame();
                            }
                        }else{
                            // An offset of exactly zero means one slot fills the page. Reset the
                            // other slot to its stop frame. Reload this slot if it changed or
                            // scrolling animation is off.
                            if(slot0Offset==0||slot1Offset==0){
                                // A slot landing exactly clears the edge flag, so the next edge
                                // snap reloads again.
                                edgeReached=false;
                                if(slot0Offset==0){
                                    // The other slot, now off screen, goes back to its stop frame.
                                    loadFrame(1);
                                    if(currentIndex!=0||!scrollEnabled){
                                        currentIndex=0;
                                        loadFrame(currentIndex);
                                    }
                                }else{
                                    loadFrame(0);
                                    if(currentIndex!=1||!scrollEnabled){
                                        currentIndex=1;
                                        loadFrame(currentIndex);
                                    }
                                }
                                frameCounter=1;
                                if(scrollEnabled){
                                    state=STATE_RUNNING;
                                    advanceFrame();
                                }else{
                                    state=STATE_IDLE;
                                    drawFrame();
                                }
                            }
                            // Stored on every released report, landing or not, for the next
                            // report's checks.
                            scrollPosition=pixelX;
                        }

                    }else{
                        // Finger still down and dragged past an edge: paint the exact edge once,
                        // then clamp scrollPosition.
                        if((percentageX<offsetScalar||percentageX>(1.0-offsetScalar))&&(pixelDiff<=0||pixelDiff>=this.pageWidth)){

                            if(pixelDiff<=0){
                                onScrollOffset(0,0,scrollScale,-99.8f,0,0);
                                // Clamped only after the call: had scrollPosition been 0 already,
                                // the call would see an unchanged position and draw nothing.
                                scrollPosition=0;
                            }else{
                                onScrollOffset(1,0,scrollScale,-99.8f,-this.pageWidth,0);
                                scrollPosition=-this.pageWidth;
                            }

                        }else{
                            scrollPosition=pixelX;
                        }
                    }
                }
            }else{
                // Types 3 and 4 never slide, nor does a zero step; a scroll only restarts an idle
                // animation.
                if(scrollEnabled){
                    // Pass counting restarts even when playback is already running.
                    frameCounter=1;
                    if(state==STATE_IDLE){
                        state=STATE_RUNNING;
                        advanceFrame();
                    }
                }
            }
        }
    }

    /**
     * Puts the slot back on its stop frame, recycling the old bitmap first. A failed decode is
     * ignored and leaves the slot's bitmap as it is.
     */
    public void loadFrame(int frame){

        try {

            // frame is a slot index, 0 or 1, not a resource id.
            if(frameBitmaps[frame]!=null&&!frameBitmaps[frame].isRecycled())frameBitmaps[frame].recycle();
            currentFrames[frame]=frameStops[frame];
            frameBitmaps[frame] = BitmapFactory.decodeResource(resources,currentFrames[frame]);


        } catch (Exception e) {
        }

    }

    /**
     * Rebuilds the mode and the frame ranges from preferences. Any parse error abandons the rest
     * of the update silently.
     */
    public void onPreferencesChanged(SharedPreferences sp, String key)
    {
        // key only decides the repaint at the end; every call rereads all keys.
        try {
            // Keeps the landscape +10 across a type change and drops the old type digit.
            if(pageMode>DUAL_MODE_FLAG){
                pageMode = DUAL_MODE_FLAG;
            }else{
                pageMode = 0;
            }

            // In landscape with type 1, switching to type 4 gives 10 + 4 = 14.
            pageMode += Integer.parseInt(preferences.getString("type_key", "1"));
            // 99 is treated as no limit on repeat passes.
            countLimit = Integer.parseInt(preferences.getString("count_key", "99"));

            autoAdvance = preferences.getBoolean("auto_key", true);
            scrollEnabled = preferences.getBoolean("scroll_key",true);
            // Read with getInt, while type_key and count_key are parsed from strings.
            animationDelay = preferences.getInt("animespeed_key", 50);

            // Types 1 and 3 put the first image set in slot 0. Types 2 and 4 swap the sets between
            // the slots.
            if(pageMode%10==TYPE_3||pageMode%10==TYPE_1){
                // Stop id is the set's first id plus the stored offset; a first id of 100 and
                // offset 9 give 109.
                frameStops[0]=baseStart1+preferences.getInt("animestop1_key", defaultStop1);
                frameStops[1]=baseStart2+preferences.getInt("animestop2_key", defaultStop2);
                frameStarts[0]=baseStart1;
                frameStarts[1]=baseStart2;
                frameCounts[0]=frameCountA;
                frameCounts[1]=frameCountB;
                offsetModes[0]=firstOffsetMode;
                offsetModes[1]=secondOffsetMode;
                // Both slots are reset, so running playback continues from the stop frames.
                loadFrame(0);
                loadFrame(1);
            }else if(pageMode%10==TYPE_4||pageMode%10==TYPE_2){
                frameStops[1]=baseStart1+preferences.getInt("animestop1_key", defaultStop1);
                frameStops[0]=baseStart2+preferences.getInt("animestop2_key", defaultStop2);
                frameStarts[1]=baseStart1;
                frameStarts[0]=baseStart2;
                frameCounts[1]=frameCountA;
                frameCounts[0]=frameCountB;
                offsetModes[1]=firstOffsetMode;
                offsetModes[0]=secondOffsetMode;
                loadFrame(0);
                loadFrame(1);
            }

            /* offsets are only recalculated once the surface has set them */
            if(bitmapOffsets[0]==-1 || bitmapOffsets[1]==-1){
            }else{
                if(offsetModes[0]==1){
                    bitmapOffsets[0] = 0;
                }else if(offsetModes[0]==3){
                    bitmapOffsets[0] = (canvasHeight-bitmapHeight);
                }else{
                    bitmapOffsets[0] = (canvasHeight - bitmapHeight) / 2;
                }
                if(offsetModes[1]==1){
                    bitmapOffsets[1] = 0;
                }else if(offsetModes[1]==3){
                    bitmapOffsets[1] = (canvasHeight-bitmapHeight);
                }else{
                    bitmapOffsets[1] = (canvasHeight - bitmapHeight) / 2;
                }
            }

            // Same slot rule as in onScrollOffset, applied only after a step size is known.
            if(pageMode%10==TYPE_4||pageMode%10==TYPE_3){
                currentIndex=0;
            }else{
                // Before the first step offset arrives, the slot already chosen is kept.
                if(scrollScale>0){
                    if (Math.round(-scrollPosition/(pageWidth*scrollScale)) % 2 == 0) {
                        currentIndex=0;
                    } else {
                        currentIndex =1;
                    }
                }
            }

            // Only changes to type and stop frame need an immediate repaint.
            if(key.equals("type_key")||key.equals("animestop1_key")||key.equals("animestop2_key"))drawFrame();

        } catch (Exception ex) {
        }
    }

    /**
     * Draws a 512x128 region of the overlay bitmap into the box set by onSurfaceChanged.
     */
    public void drawOverlay(Canvas canvas){
        if(overlayEnabled)canvas.drawBitmap(overlayBitmap,new Rect(0, 0, 512, 128),new Rect(overlayBounds[0], overlayBounds[1], overlayBounds[2], overlayBounds[3]),paint);
    }

    /**
     * Only down and up are tracked; moves are ignored.
     */
    public void onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchReleased = false;
            touchDownX=event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            touchReleased = true;
            touchUpX=event.getX();
            // Release while sliding: replay the last position so the snap logic runs even though
            // no new offset arrives.
            if(state==STATE_SCROLL)onScrollOffset((float)scrollPosition/pageWidth,0,this.scrollScale,-99.9f,scrollPosition,0);
        }
    }

    /**
     * Nothing happens here; the first draw waits for onSurfaceChanged, which knows the size.
     */
    public void onSurfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Fits the frame images to the new surface and restarts from the stop frames in the idle
     * state.
     */
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        int trueHeight;
        int trueOffset;
        if(width>height){
            trueHeight = height;
            trueOffset = (width-height)/2;
        }else{
            trueHeight = width;
            trueOffset = 0;
        }

        // Overlay spans the shorter side, centred in landscape, from 1/4 to 1/2 of that side.
        // 1280x720 gives (280,180,1000,360), a 720x180 box matching 512x128.
        overlayBounds[0] = trueOffset;
        // On 480x854 the side is 480 and the offset 0, giving the box (0, 120, 480, 240).
        overlayBounds[1] = trueHeight/4;
        overlayBounds[2] = trueOffset + trueHeight;
        overlayBounds[3] = trueHeight/2;

        // Landscape shows two pages, each half the width.
        if (width > height) {
            pageWidth = width / 2;
            // Replaces any earlier +10 rather than adding to it, so repeated landscape sizes keep
            // type plus 10.
            pageMode = pageMode % 10 + DUAL_MODE_FLAG;
        } else {
            pageWidth = width;
            if (pageMode > DUAL_MODE_FLAG) {
                pageMode = pageMode - DUAL_MODE_FLAG;
            }
        }

        screenHeight =height;
        // Source height that keeps the page's aspect at full image width. A 480-wide image on a
        // 720x1280 page needs 480*1280/720 = 853.
        bitmapHeight = (imageWidth * screenHeight)/pageWidth;

        // Image is tall enough: use full width and crop vertically. Mode 1 is the top, 3 is the
        // bottom, anything else is the centre.
        if (bitmapHeight <= canvasHeight) {
            bitmapWidth = imageWidth;

            offsetX = 0;

            if(offsetModes[0]==1){
                bitmapOffsets[0] = 0;
            }else if(offsetModes[0]==3){
                bitmapOffsets[0] = (canvasHeight-bitmapHeight);
            }else{
                bitmapOffsets[0] = (canvasHeight - bitmapHeight) / 2;
            }
            if(offsetModes[1]==1){
                bitmapOffsets[1] = 0;
            }else if(offsetModes[1]==3){
                bitmapOffsets[1] = (canvasHeight-bitmapHeight);
            }else{
                bitmapOffsets[1] = (canvasHeight - bitmapHeight) / 2;
            }

        } else {
            // Image too short: use full height and crop the width, centred.
            bitmapWidth = (canvasHeight * pageWidth/screenHeight);
            bitmapHeight = canvasHeight;

            // Example: image 480 wide, canvasHeight 800 and a 480x1000 page needs 1000 rows, so
            // width becomes 800*480/1000 = 384 and offsetX (480-384)/2 = 48.
            offsetX = (imageWidth - bitmapWidth) / 2;


            // Full height is used, so the crop modes do not apply.
            bitmapOffsets[0] = 0;
            bitmapOffsets[1] = 0;
        }

        // Both slots restart from their stop frames and the new overlay box is drawn at once.
        loadFrame(0);
        loadFrame(1);
        drawFrame();
        // Any running playback ends here because the state leaves RUNNING.
        state=STATE_IDLE;
        // Drop any pending frame so animation restarts only through a tap, scroll or visibility
        // change.
        handler.removeCallbacks(animationTask);
    }

    /**
     * A tap starts an idle animation or stops a running one.
     */
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        // Only the tap command is handled, and its coordinates are unused, so a tap anywhere
        // toggles playback.
        if (action.equals(WallpaperManager.COMMAND_TAP)) {
            if (state == STATE_IDLE) {
                state = STATE_RUNNING;
                advanceFrame();
            } else if (state == STATE_RUNNING || state == STATE_ANIMATING) {

                state = STATE_IDLE;

                // currentFrames already points one frame past the shown bitmap. Step back,
                // wrapping to the last frame, so the still frame matches.
                if(currentFrames[currentIndex]==frameStarts[currentIndex]){
                    // Start 100 and count 24: a held 100 steps back to 123.
                    currentFrames[currentIndex]=currentFrames[currentIndex]+frameCounts[currentIndex]-1;
                }else{
                    currentFrames[currentIndex]=currentFrames[currentIndex]-1;
                }

                // Only decoded, not drawn; the screen already shows this frame from the last draw.
                frameBitmaps[currentIndex].recycle();
                frameBitmaps[currentIndex] = BitmapFactory.decodeResource(resources,currentFrames[currentIndex]);

                // In landscape the other slot was advanced too and needs the same step back.
                if(pageMode>DUAL_MODE_FLAG){
                    int otherIndex;
                    if(currentIndex==0){
                        otherIndex=1;
                    }else{
                        otherIndex=0;
                    }
                    if(currentFrames[otherIndex]==frameStarts[otherIndex]){
                        currentFrames[otherIndex]=currentFrames[otherIndex]+frameCounts[otherIndex]-1;
                    }else{
                        currentFrames[otherIndex]=currentFrames[otherIndex]-1;
                    }

                    frameBitmaps[otherIndex].recycle();
                    frameBitmaps[otherIndex] = BitmapFactory.decodeResource(resources,currentFrames[otherIndex]);
                }
            }
        }
    }

    /**
     * Hidden: stop, reset both slots to their stop frames and draw once. Shown again: resume only
     * when auto-play is on.
     */
    public void onVisibilityChanged(boolean visible) {
        if (!visible) {
            // Repeated hides do nothing, so the stop frames are drawn once.
            if (state != STATE_PAUSED) {
                state=STATE_PAUSED;
                handler.removeCallbacks(animationTask);
                loadFrame(0);
                loadFrame(1);
                drawFrame();
                frameCounter=1;
            }
        } else if (state == STATE_PAUSED) {
            // Auto-play resumes from the stop frames loaded when hidden.
            if(autoAdvance){
                state=STATE_RUNNING;
                advanceFrame();
            }else{
                // With auto-play off the stop frames wait for a tap.
                state=STATE_IDLE;
            }
        }
    }

    /**
     * Draws the held frame, advances the index, decodes the next bitmap and reschedules itself
     * while RUNNING.
     */
    public void advanceFrame() {

        int preTime=0;
        if(state==STATE_RUNNING){

            long time = System.currentTimeMillis();
            // Marks work in progress. A tap during this call changes the state, and then no
            // further frame is scheduled.
            state=STATE_ANIMATING;
            // Shows the bitmap decoded by the previous call, before the ids move on.
            drawFrame();
            // Per-frame share of the cycle minus 55 ms. A cycle of 2400 over 24 frames gives 45.
            preTime=(cycleLength/frameCounts[currentIndex])-55;

            // Wraps within the slot's range. Start 100, count 24 and frame 123 give 100.
            currentFrames[currentIndex] = ((currentFrames[currentIndex] + 1 - frameStarts[currentIndex]) % frameCounts[currentIndex]) + frameStarts[currentIndex];

            if(pageMode>DUAL_MODE_FLAG){
                int otherIndex=0;
                if(currentIndex==0){
                    otherIndex=1;
                }else{
                    otherIndex=0;
                }

                // In landscape the other slot steps in lockstep.
                currentFrames[otherIndex] = ((currentFrames[otherIndex] + 1 - frameStarts[otherIndex]) % frameCounts[otherIndex]) + frameStarts[otherIndex];
            }

            // Drops any queued frame, so the repost below leaves exactly one.
            handler.removeCallbacks(animationTask);

            // Counts passes through the stop frame. Past the limit, it halts on the frame after
            // the stop, with the stop frame still drawn.
            if(countLimit!=99){
                // Limit 1: reaching the stop frame raises the count to 2, and the next id, stop
                // plus one, then ends playback.
                if (currentFrames[currentIndex] == frameStops[currentIndex]) {
                    frameCounter++;
                }else if(currentFrames[currentIndex]==(((frameStops[currentIndex] + 1 - frameStarts[currentIndex]) % frameCounts[currentIndex]) + frameStarts[currentIndex])&&frameCounter>countLimit){
                    state=STATE_IDLE;
                    frameCounter=1;
                    // Returns before decoding, so the held bitmap stays the stop frame while
                    // currentFrames is one past it.
                    return;
                }
            }

            try {

                // Once a decode pass takes under 10 ms, later frames always use
                // drawFrameAndReload.
                if(fastDrawing){
                    // Decodes without drawing; drawFrame at the start of the next call shows the
                    // result.
                    long drawReloadTime=System.currentTimeMillis();

                    int otherIndex=0;
                    if(pageMode>DUAL_MODE_FLAG){

                        if(currentIndex==0){
                            otherIndex=1;
                        }else{
                            otherIndex=0;
                        }
                        frameBitmaps[otherIndex].recycle();
                        frameBitmaps[otherIndex] = BitmapFactory.decodeResource(resources,currentFrames[otherIndex]);
                    }

                    frameBitmaps[currentIndex].recycle();
                    frameBitmaps[currentIndex] = BitmapFactory.decodeResource(resources,currentFrames[currentIndex]);

                    long fpsms=System.currentTimeMillis()-drawReloadTime;
                    if(fpsms<10)fastDrawing=false;
                } else {

                    drawFrameAndReload();

                }

            } catch (Exception e) {
            }

            if(state==STATE_ANIMATING){
                state=STATE_RUNNING;
                // Delay shrinks by the time this call took. For example, 50 + 45 - 20 gives 75 ms.
                handler.postDelayed(animationTask,animationDelay+preTime-(System.currentTimeMillis()-time));
            }
        }
    }

    /**
     * Nothing is redrawn here; the change shows on the next draw.
     */
    public void setAdVisible(boolean enabled){
        overlayEnabled = enabled;
    }

    /**
     * Landscape draws the current slot on the left half and the other slot on the right half.
     * Portrait draws only the current slot, with filtering.
     */
    public void drawFrame() {
        // Every draw goes through lockCanvas on the engine's holder; a null canvas, as with no
        // surface, skips drawing.
        Canvas canvas = null;
        SurfaceHolder surfaceHolder = engine.getSurfaceHolder();
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                int otherIndex;
                if (pageMode > DUAL_MODE_FLAG) {

                    canvas.drawBitmap(frameBitmaps[currentIndex], new Rect(offsetX, bitmapOffsets[currentIndex], offsetX + bitmapWidth, bitmapOffsets[currentIndex] + bitmapHeight), new Rect(0, 0, pageWidth, screenHeight), null);

                    if(currentIndex==0){
                        otherIndex=1;
                    }else{
                        otherIndex=0;
                    }

                    canvas.drawBitmap(frameBitmaps[otherIndex], new Rect(offsetX, bitmapOffsets[otherIndex], offsetX + bitmapWidth, bitmapOffsets[otherIndex] + bitmapHeight), new Rect(pageWidth, 0, pageWidth*2, screenHeight), null);

                }else{
                    canvas.drawBitmap(frameBitmaps[currentIndex],new Rect(offsetX,bitmapOffsets[currentIndex],offsetX+bitmapWidth,bitmapOffsets[currentIndex]+bitmapHeight),new Rect(0,0,pageWidth,screenHeight),paint);
                }

                drawOverlay(canvas);
            }
        } catch (Exception e) {
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * Like drawFrame, but it decodes the next bitmaps while the canvas is still locked. It then
     * draws a 1x1 pixel of each at the top-left corner before posting.
     */
    public void drawFrameAndReload() {
        Canvas canvas = null;
        SurfaceHolder surfaceHolder = engine.getSurfaceHolder();
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {

                int otherIndex;
                if (pageMode > DUAL_MODE_FLAG) {

                    canvas.drawBitmap(frameBitmaps[currentIndex], new Rect(offsetX, bitmapOffsets[currentIndex], offsetX + bitmapWidth, bitmapOffsets[currentIndex] + bitmapHeight), new Rect(0, 0, pageWidth, screenHeight), null);

                    if (currentIndex == 0) {
                        otherIndex = 1;
                    } else {
                        otherIndex = 0;
                    }
                    canvas.drawBitmap(frameBitmaps[otherIndex], new Rect(offsetX, bitmapOffsets[otherIndex], offsetX + bitmapWidth, bitmapOffsets[otherIndex] + bitmapHeight), new Rect(pageWidth, 0, pageWidth * 2, screenHeight), null);
                    // The held bitmaps are replaced by the ids advanceFrame just moved to, and
                    // shown on the next call.
                    frameBitmaps[0].recycle();
                    frameBitmaps[1].recycle();
                    frameBitmaps[0] = BitmapFactory.decodeResource(resources, currentFrames[0],null);
                    frameBitmaps[1] = BitmapFactory.decodeResource(resources, currentFrames[1],null);
                    canvas.drawBitmap(frameBitmaps[0], new Rect(0, 0, 1, 1), new Rect(0, 0, 1, 1), null);
                    canvas.drawBitmap(frameBitmaps[1], new Rect(0, 0, 1, 1), new Rect(0, 0, 1, 1), null);

                } else {
                    canvas.drawBitmap(frameBitmaps[currentIndex], new Rect(offsetX, bitmapOffsets[currentIndex], offsetX + bitmapWidth, bitmapOffsets[currentIndex] + bitmapHeight), new Rect(0, 0, pageWidth, screenHeight), paint);
                    frameBitmaps[currentIndex].recycle();

                    frameBitmaps[currentIndex] = BitmapFactory.decodeResource(resources, currentFrames[currentIndex],null);
                    canvas.drawBitmap(frameBitmaps[currentIndex], new Rect(0, 0, 1, 1), new Rect(0, 0, 1, 1), null);
                }

                drawOverlay(canvas);

            }
        } catch (Exception e) {

        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
