/*
 * Builds a FlowerAnimation in the given container, with six fixed drawables and fixed numeric
 * settings, and optionally sets its two margins from the varargs.
 */
package com.torderio.china.eshowcase.phone.live;

import android.content.Context;
import android.view.ViewGroup;

import com.torderio.china.eshowcase.phone.R;
import com.torderio.china.eshowcase.phone.live.widget.flowanimation.FlowerAnimation;
import com.torderio.china.eshowcase.phone.live.widget.flowanimation.ModelFlowerProperty;

public class FlowAnimationUtils {

    /**
     * 创建飘动动画
     *
     * @param context
     * @param parent 动画所在的容器
     * @param rules 可选，前两个值作为动画的两个边距传入
     * @return
     */
    public static FlowerAnimation initFlowerAnimationView(final Context context, final ViewGroup parent, final int... rules) {

        ModelFlowerProperty property = initBaseProperty();
        FlowerAnimation animation = new FlowerAnimation(property, context, parent);
        // Margins are set only when at least two values are given. A single value is ignored, and
        // so is any value after the second.
        if (rules != null && rules.length > 1) {
            animation.setMarginLengh(rules[0], rules[1]);
        }
        return animation;
    }

    /**
     * Each call builds a new property object, and every animation made here gets the same values.
     */
    private static ModelFlowerProperty initBaseProperty() {
        ModelFlowerProperty property = new ModelFlowerProperty();
        property.setAnimationHeight(320);
        property.setFlowsRes(new int[]{R.drawable.ic_animation_balloon, R.drawable.ic_animation_car, R.drawable.ic_animation_cosmetic, R.drawable.ic_animation_flower,R.drawable.ic_animation_lipstick, R.drawable.ic_animation_mascara});
        property.setInterval(40);
        property.setOnLineNumbers(400);
        property.setMaxNumber(500);
        return property;
    }
}
