/*
 * Lays out visible children top to bottom inside a padded content box, choosing one of two
 * near-identical measurement passes by the vbox's layout type. Each pass first sums child heights
 * and vertical margins into a fixed part and a percentage part. It then gives percentage and
 * unsized children a share of the leftover height, measures each child in turn and stacks it below
 * the previous one through setCurrentRect. Both the vbox's rect and the child models are changed
 * along the way: auto margins become zero, and too-small fixed heights of visible-overflow
 * ViewWidget children are raised, which triggers one more pass.
 */
package com.torderio.china.eshowcase.phone.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.widget.AbstractUIWidget;
import com.hp.eos.android.widget.ViewWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpecialVboxWidget extends SpecialViewWidget {

    public SpecialVboxWidget(VBoxModel model, PageSandbox pageSandbox) {
        super(model, pageSandbox);
    }

    @Override
    public ERect measureRect(final ESize size) {
        // Absolute layout measures sized children against the full content box. Every other layout
        // type takes the default path, which measures all children against the shared leftover
        // size.
        if(model.getLayout() == ViewModel.LayoutType.LayoutTypeAbsolute)
            return measureRectAbsoluteChildren(size);
        else
            return measureRectDefault(size);
    }

    /**
     * 绝对布局时的vbox
     * @param size
     * @return
     */
    public ERect measureRectAbsoluteChildren(final ESize size)
    {
        // The base measurement gives the vbox's outer size. Padding is subtracted from it below,
        // and its height may be grown or shrunk after the child pass.
        final ERect rect = super.measureRect(size);

        final float width = size.width;
        final float height = size.height;

        // Vertical paddings resolve against the available height and horizontal ones against the
        // width, with 0 as the fallback.
        final float top    = model.paddingTop.getValue(height, 0);
        final float right  = model.paddingRight.getValue(width, 0);
        final float bottom = model.paddingBottom.getValue(height, 0);
        final float left   = model.paddingLeft.getValue(width, 0);

        contentRect = new ERect(
                left,
                top,
                rect.width - left - right,
                rect.height - top - bottom);
        // One-element arrays let the anonymous Runnable write results back, since captured locals
        // must be effectively final. They hold a request for a second pass and the bottom edge the
        // stacked children need.
        final boolean[] makeLayout = new boolean[]{false};
        final float[] remaining = new float[]{0};

        // Kept as a Runnable so the same pass can run again after child heights change. It reads
        // contentRect on each run and may enlarge both contentRect and rect.
        final Runnable measure = new Runnable() {
            @Override
            public void run() {
                float fixed_height = 0;
                float percentage_height = 0;

                List<AbstractUIWidget<?>> marginori = new ArrayList<AbstractUIWidget<?>>();
                // The first loop only totals sizes, and it walks a copy of subitems rather than
                // the live list.
                marginori.addAll(subitems);

                Iterator<AbstractUIWidget<?>> iter = marginori.iterator();
                while (iter.hasNext())
                {
                    AbstractUIWidget<?> widget = iter.next();
                    // Hidden children add nothing to either total and get no rect in the second
                    // loop.
                    if ( widget.getModel().isHidden())
                    {
                        continue;
                    }

                    final PNum ph = widget.getModel().height;

                    PNum mt = widget.getModel().marginTop;
                    if (mt.isNotNull() && mt.isAuto())
                    {
                        // An auto top margin is written back to the child model as zero, so it
                        // stays zero on every later pass.
                        widget.getModel().marginTop = PNum.ZERO;
                        mt = widget.getModel().marginTop;
                    }

                    // Fixed margins add their raw value and percentage margins add their percent
                    // number, so both totals share the units used for heights.
                    if (mt.isNotNull())
                    {
                        if (mt.isFixedValue())
                        {
                            fixed_height += mt.value;
                        }
                        else if (mt.isPercentage())
                        {
                            percentage_height += mt.value;
                        }
                    }

                    PNum mb = widget.getModel().marginBottom;
                    if (mb.isNotNull() && mb.isAuto())
                    {
                        widget.getModel().marginBottom = PNum.ZERO;
                        mb = widget.getModel().marginBottom;
                    }

                    if (mb.isNotNull())
                    {
                        if (mb.isFixedValue())
                        {
                            fixed_height += mb.value;
                        }
                        else if (mb.isPercentage())
                        {
                            percentage_height += mb.value;
                        }
                    }

                    if (ph.isNotNull())
                    {
                        // 百分比数值
                        if (ph.isPercentage())
                        {
                            percentage_height += ph.value;
                        }
                        else
                        {
                            // Any set height that is not a percentage counts toward the fixed
                            // total.
                            fixed_height += ph.value;
                        }
                    }
                    else
                    {
                        // A child with no height counts as 100 percent, one full share of the
                        // leftover space.
                        percentage_height += 100;
                    }
                }

                // Fixed parts that overflow the content box enlarge it. For example, content 400,
                // fixed 450 and paddings of 10 and 10 give rect.height 470, a content height of
                // 450 and a leftover of 0.
                if (fixed_height > contentRect.height)
                {
                    rect.height = top + fixed_height + bottom;
                    contentRect.height = fixed_height;
                }

                float remaining_height = contentRect.height - fixed_height;
                if (remaining_height < 0)
                {
                    remaining_height = 0;
                }
                final ESize measureSize;

                // The leftover is scaled so that one 100-percent share equals measureSize.height.
                // For example, content 400 with a 100 fixed child, a 10 fixed margin, one unsized
                // child and one 50% child gives fixed 110, percentage 150, and 100*290/150 ≈
                // 193.3.
                if (percentage_height > 0)
                {
                    measureSize = new ESize(
                            contentRect.width,
                            100f * remaining_height / percentage_height);
                }
                else
                {
                    // With no percentage share the divisor would be zero, so children get a zero
                    // height to measure against.
                    measureSize = new ESize(contentRect.width, 0);
                }

                float height = 0;
                List<AbstractUIWidget<?>> subitemsCopy = new ArrayList<AbstractUIWidget<?>>();
                // The second loop places the children, with height as the running offset from the
                // top of the content box.
                subitemsCopy.addAll(subitems);
                iter = subitemsCopy.iterator();
                while (iter.hasNext())
                {
                    AbstractUIWidget<?> widget = iter.next();
                    if ( widget.getModel().isHidden())
                    {
                        continue;
                    }
                    ERect widgetRect = new ERect();
                    final PNum ph = widget.getModel().height;

                    widgetRect.x = contentRect.x;
                    widgetRect.y = contentRect.y + height;

                    widgetRect.width = contentRect.width;
                    ERect expectedRect;
                    // Children with a set height resolve it against the whole content box, while
                    // unsized children get the scaled leftover size.
                    if (ph.isNotNull())
                        expectedRect = widget.measureRect(contentRect.getSize(), true);
                    else
                        expectedRect = widget.measureRect(measureSize, true);
                    widgetRect.width = expectedRect.width;
                    widgetRect.height = expectedRect.height;

                    // The child's measured x and y are added on top of its stacked position.
                    widgetRect.offset(expectedRect.x, expectedRect.y);

                    // The offset advances by the child's measured y plus its height, then by its
                    // bottom margin resolved against the content height, so the next child starts
                    // below both.
                    height += expectedRect.y + expectedRect.height;
                    height += widget.getModel().marginBottom.getValue(
                            contentRect.height, 0);

                    // 根据 overflow 判断是否对齐实际高度
                    if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible
                            && widget instanceof ViewWidget
                            && ph.isNotNull()
                            && ph.isNotPercentage()
                            && ph.value < expectedRect.height)
                    {
                        // With visible overflow, a ViewWidget whose fixed height is smaller than
                        // its measured height gets the measured height written into its model. For
                        // example, 80 is raised to 120, so the rerun counts 120 as fixed.
                        widget.getModel().height = PNum.pnumWith(expectedRect.height, false);

                        // 再次触发 measureRect
                        makeLayout[0] = true;
                    }

                    widget.setCurrentRect(widgetRect);
                    // Top padding plus stacked content plus bottom padding. After the loop it
                    // holds the value from the last visible child, and it keeps its earlier value
                    // when every child is hidden.
                    remaining[0] = contentRect.y + height + bottom;
                }
            }
        };

        // The first pass decides whether the vbox must change height and whether a second pass is
        // needed.
        measure.run();

        // Grow to fit the stacked children; for example, rect 300 and needed 350 give 350.
        if (rect.height < remaining[0])
        {
            rect.height = remaining[0];
        }
        else if (!model.height.percentage
                && model.height.value < rect.height
                && rect.height != remaining[0])
        {
            // Otherwise, when the vbox's own height is not a percentage and its value is below the
            // measured height, the height becomes what the children need. For example, model 200,
            // rect 300 and needed 250 give 250.
            rect.height = remaining[0];
        }

        // 子控件高度被调整后需要再次计算
        if (makeLayout[0] == true)
        {
            // The rerun repositions every child using the raised child heights and the possibly
            // grown contentRect, while rect.height keeps the value set above.
            measure.run();
        }
        return rect;
    }

    /**
     * 默认的vbox
     * @param size
     * @return
     */
    public ERect measureRectDefault(final ESize size)
    {
        // Runs the same two passes as the absolute variant, except that every visible child is
        // measured with the one-argument measureRect against the scaled leftover size.
        final ERect rect = super.measureRect(size);

        final float width = size.width;
        final float height = size.height;

        final float top    = model.paddingTop.getValue(height, 0);
        final float right  = model.paddingRight.getValue(width, 0);
        final float bottom = model.paddingBottom.getValue(height, 0);
        final float left   = model.paddingLeft.getValue(width, 0);

        contentRect = new ERect(
                left,
                top,
                rect.width - left - right,
                rect.height - top - bottom);
        final boolean[] makeLayout = new boolean[]{false};
        final float[] remaining = new float[]{0};

        final Runnable measure = new Runnable() {
            @Override
            public void run() {
                float fixed_height = 0;
                float percentage_height = 0;

                List<AbstractUIWidget<?>> marginori = new ArrayList<AbstractUIWidget<?>>();
                marginori.addAll(subitems);

                Iterator<AbstractUIWidget<?>> iter = marginori.iterator();
                while (iter.hasNext())
                {
                    AbstractUIWidget<?> widget = iter.next();
                    if ( widget.getModel().isHidden())
                    {
                        continue;
                    }

                    final PNum ph = widget.getModel().height;

                    PNum mt = widget.getModel().marginTop;
                    if (mt.isNotNull() && mt.isAuto())
                    {
                        widget.getModel().marginTop = PNum.ZERO;
                        mt = widget.getModel().marginTop;
                    }

                    if (mt.isNotNull())
                    {
                        if (mt.isFixedValue())
                        {
                            fixed_height += mt.value;
                        }
                        else if (mt.isPercentage())
                        {
                            percentage_height += mt.value;
                        }
                    }

                    PNum mb = widget.getModel().marginBottom;
                    if (mb.isNotNull() && mb.isAuto())
                    {
                        widget.getModel().marginBottom = PNum.ZERO;
                        mb = widget.getModel().marginBottom;
                    }

                    if (mb.isNotNull())
                    {
                        if (mb.isFixedValue())
                        {
                            fixed_height += mb.value;
                        }
                        else if (mb.isPercentage())
                        {
                            percentage_height += mb.value;
                        }
                    }

                    if (ph.isNotNull())
                    {
                        // 百分比数值
                        if (ph.isPercentage())
                        {
                            percentage_height += ph.value;
                        }
                        else
                        {
                            fixed_height += ph.value;
                        }
                    }
                    else
                    {
                        percentage_height += 100;
                    }
                }

                if (fixed_height > contentRect.height)
                {
                    rect.height = top + fixed_height + bottom;
                    contentRect.height = fixed_height;
                }

                float remaining_height = contentRect.height - fixed_height;
                if (remaining_height < 0)
                {
                    remaining_height = 0;
                }
                final ESize measureSize;

                if (percentage_height > 0)
                {
                    measureSize = new ESize(
                            contentRect.width,
                            100f * remaining_height / percentage_height);
                }
                else
                {
                    measureSize = new ESize(contentRect.width, 0);
                }

                float height = 0;
                List<AbstractUIWidget<?>> subitemsCopy = new ArrayList<AbstractUIWidget<?>>();
                subitemsCopy.addAll(subitems);
                iter = subitemsCopy.iterator();
                while (iter.hasNext())
                {
                    AbstractUIWidget<?> widget = iter.next();
                    if ( widget.getModel().isHidden())
                    {
                        continue;
                    }
                    ERect widgetRect = new ERect();
                    final PNum ph = widget.getModel().height;

                    widgetRect.x = contentRect.x;
                    widgetRect.y = contentRect.y + height;

                    widgetRect.width = contentRect.width;
                    // Fixed-height children are measured against measureSize too, so a percentage
                    // height resolves against the leftover share rather than the full content box.
                    ERect expectedRect = widget.measureRect(measureSize);
                    widgetRect.width = expectedRect.width;
                    widgetRect.height = expectedRect.height;

                    widgetRect.offset(expectedRect.x, expectedRect.y);

                    height += expectedRect.y + expectedRect.height;
                    // Percentage bottom margins here resolve against the leftover share height.
                    height += widget.getModel().marginBottom.getValue(
                            measureSize.height, 0);

                    // 根据 overflow 判断是否对齐实际高度
                    if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible
                            && widget instanceof ViewWidget
                            && ph.isNotNull()
                            && ph.isNotPercentage()
                            && ph.value < expectedRect.height)
                    {
                        widget.getModel().height = PNum.pnumWith(expectedRect.height, false);

                        // 再次触发 measureRect
                        makeLayout[0] = true;
                    }

                    widget.setCurrentRect(widgetRect);
                    remaining[0] = contentRect.y + height + bottom;
                }
            }
        };

        measure.run();

        if (rect.height < remaining[0])
        {
            rect.height = remaining[0];
        }
        else if (!model.height.percentage
                && model.height.value < rect.height
                && rect.height != remaining[0])
        {
            rect.height = remaining[0];
        }

        // 子控件高度被调整后需要再次计算
        if (makeLayout[0] == true)
        {
            measure.run();
        }
        return rect;
    }
}
