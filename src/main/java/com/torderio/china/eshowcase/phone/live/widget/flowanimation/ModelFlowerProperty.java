/*
 * Plain mutable holder for the settings of a floating flow animation. It stores an array of frame
 * resource ids, a cap on how many items show at once, a spawn rate per second, an interpolator
 * selector byte, an animation height and a count named onLineNumbers. Each field is read and
 * written only through its getter and setter, with no checks, so unset ints stay 0 and the array
 * stays null.
 */
package com.torderio.china.eshowcase.phone.live.widget.flowanimation;

public class ModelFlowerProperty {

    /**
     * 需要的动画帧数
     */
    private int[] flowsRes;

    /**
     * 最大同时显示几个
     */
    private int maxNumber;

    /**
     * 每秒出现几个飘窗 这个是Int的
     */
    private int interval;

    /**
     * 插入器设置
     */
    private byte interpolator;

    /**
     * 动画高度
     */
    private int animationHeight;

    /**
     * Has no documented meaning here and starts at 0 like the other int fields until set.
     */
    private int onLineNumbers;

    public int[] getFlowsRes()
    {
        return flowsRes;
    }

    /**
     * The array reference is stored as given, so later changes to the caller's array show through
     * this object.
     */
    public void setFlowsRes(int[] flowsRes)
    {
        this.flowsRes = flowsRes;
    }

    public int getMaxNumber()
    {
        return maxNumber;
    }

    public void setMaxNumber(int maxNumber)
    {
        this.maxNumber = maxNumber;
    }

    public int getInterval()
    {
        return interval;
    }

    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    public byte getInterpolator()
    {
        return interpolator;
    }

    public void setInterpolator(byte interpolator)
    {
        this.interpolator = interpolator;
    }

    public int getAnimationHeight() {
        return animationHeight;
    }

    public void setAnimationHeight(int animationHeight) {
        this.animationHeight = animationHeight;
    }

    public int getOnLineNumbers() {
        return onLineNumbers;
    }

    public void setOnLineNumbers(int onLineNumbers) {
        this.onLineNumbers = onLineNumbers;
    }
}
