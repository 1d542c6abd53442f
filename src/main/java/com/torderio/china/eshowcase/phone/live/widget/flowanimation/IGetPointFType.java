package com.torderio.china.eshowcase.phone.live.widget.flowanimation;

import android.graphics.PointF;

/**
 *
 *@description 接口类 用来操作飘窗的坐标系
 *
 */

public interface IGetPointFType {
    /**
     * 需要写2个贝塞尔曲线的 返回中间点
     */
    PointF getMiddle1Point();
    /**
     * Second middle point, so the path can be built as two chained Bezier curves sharing the
     * middle points.
     */
    PointF getMiddle2Point();

    /**
     * 结束坐标
     * 如果你想要定位 返回PointF类型的就好了
     */
    PointF getEndPoint();

    /**
     * 开始坐标
     */
    PointF getStartPoint();
}
