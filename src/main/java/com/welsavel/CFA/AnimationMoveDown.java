package com.welsavel.CFA;

import android.view.animation.Animation;

/**
 * The animation type of ArticleActivity's spare field; the article's moves come from the anim
 * resources, so nothing builds one yet.
 */
public class AnimationMoveDown extends Animation {
}
