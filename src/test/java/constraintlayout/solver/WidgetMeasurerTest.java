/*
 * Lays out a 1000×600 constraint container holding two widgets. A wrap-content label sits 16 from
 * the left and 8 from the top, and a bar 40 high stretches between the container's sides just
 * under the label. A stub Measurer gives the label 120×30 and hands back the offered dimensions
 * for every other widget. WidgetMeasurer.measure then solves the positions with no optimizer.
 */
package constraintlayout.solver;

import static org.junit.Assert.assertEquals;

import androidx.constraintlayout.core.widgets.ConstraintAnchor.Type;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidget.DimensionBehaviour;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Optimizer;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

import org.junit.Test;

public class WidgetMeasurerTest {

    /**
     * The EXACTLY mode of Android's MeasureSpec, which is 1 shifted left by 30.
     */
    private static final int EXACTLY = 1073741824;

    @Test
    public void measuresTheChildrenAndSolvesTheirPlaces() {
        ConstraintWidgetContainer root = new ConstraintWidgetContainer(0, 0, 1000, 600);
        ConstraintWidget label = new ConstraintWidget(0, 0);
        label.setHorizontalDimensionBehaviour(DimensionBehaviour.WRAP_CONTENT);
        label.setVerticalDimensionBehaviour(DimensionBehaviour.WRAP_CONTENT);
        label.connect(Type.LEFT, root, Type.LEFT, 16);
        label.connect(Type.TOP, root, Type.TOP, 8);
        ConstraintWidget bar = new ConstraintWidget(0, 40);
        bar.setHorizontalDimensionBehaviour(DimensionBehaviour.MATCH_CONSTRAINT);
        bar.connect(Type.LEFT, root, Type.LEFT);
        bar.connect(Type.RIGHT, root, Type.RIGHT);
        bar.connect(Type.TOP, label, Type.BOTTOM);
        root.add(label, bar);
        root.setMeasurer(new BasicMeasure.Measurer() {
            @Override
            public void measure(ConstraintWidget widget, BasicMeasure.Measure measure) {
                boolean isLabel = widget == label;
                // The label reports a fixed size; other widgets echo the dimension they were
                // offered.
                measure.measuredWidth = isLabel ? 120 : measure.horizontalDimension;
                measure.measuredHeight = isLabel ? 30 : measure.verticalDimension;
            }

            @Override
            public void didMeasures() {
            }
        });

        // Both axes are measured EXACTLY at the container's own 1000×600.
        new WidgetMeasurer(root).measure(root, Optimizer.OPTIMIZATION_NONE, 0, 0, EXACTLY, 1000, EXACTLY, 600, 0, 0);

        assertEquals(120, label.getWidth());
        assertEquals(30, label.getHeight());
        assertEquals(16, label.getX());
        assertEquals(1000, bar.getWidth());
        // The bar's top is the label's top 8 plus its height 30, which is 38. Its width spans 0 to
        // 1000 because it is MATCH_CONSTRAINT with both sides connected.
        assertEquals(38, bar.getY());
    }
}
