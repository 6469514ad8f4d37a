/*
 * Adapts a WallpaperRenderer to Runnable, so that each run advances it by one frame.
 */
package com.synoria.wall.Library;

class AnimationTask implements Runnable {
    final WallpaperRenderer renderer;

    AnimationTask(WallpaperRenderer renderer){
        this.renderer = renderer;
    }

    @Override
    public void run() {
        this.renderer.advanceFrame();
    }
}
