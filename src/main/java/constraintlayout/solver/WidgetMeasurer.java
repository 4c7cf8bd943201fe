/*
 * Measures the children of a constraint widget container and drives its layout solver. It first
 * tries a direct graph measurement when the optimization flags and exact measure modes allow it,
 * and otherwise measures children and runs solver passes. measure is the entry point and calls
 * measureChildren, collectMatchConstraintWidgets and runPass. measureWidget sends each child
 * through a Measurer built by measurerOf, which forwards to the container's own
 * BasicMeasure.Measurer. The constraintWidgets list and the single measureState object are
 * instance state, overwritten by every call.
 */
package constraintlayout.solver;

import java.util.ArrayList;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.Barrier;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Guideline;
import androidx.constraintlayout.core.widgets.Helper;
import androidx.constraintlayout.core.widgets.Optimizer;
import androidx.constraintlayout.core.widgets.VirtualLayout;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public class WidgetMeasurer {
    /**
     * Children with a MATCH_CONSTRAINT dimension on either axis, refilled by
     * collectMatchConstraintWidgets and read by the solver-pass loops in measure.
     */
    private final ArrayList<ConstraintWidget> constraintWidgets = new ArrayList<>();
    /**
     * The container given at construction; runPass sets the pass on this one and lays it out,
     * whatever container measure received.
     */
    private ConstraintWidgetContainer container;
    /**
     * One Measure reused for every measureWidget call, so its outputs hold only the latest
     * widget's results.
     */
    private Measure measureState = new Measure();

    public WidgetMeasurer(ConstraintWidgetContainer container) {
        this.container = container;
    }

    /**
     * Sends one widget's current behaviours and size to the measurer, writes the measured width,
     * height and baseline back onto the widget, and returns whether the measurer asked for another
     * solver pass. Callers compare the widget's size before and after the call to detect changes.
     */
    private boolean measureWidget(Measurer measurer, ConstraintWidget widget, int pass) {
        measureState.horizontalBehavior = widget.getHorizontalDimensionBehaviour();
        measureState.verticalBehavior = widget.getVerticalDimensionBehaviour();
        measureState.width = widget.getWidth();
        measureState.height = widget.getHeight();
        measureState.measuredNeedsSolverPass = false;
        measureState.pass = pass;
        ConstraintWidget.DimensionBehaviour horizontalBehavior = measureState.horizontalBehavior;
        ConstraintWidget.DimensionBehaviour verticalBehavior = measureState.verticalBehavior;
        boolean horizontalMatchConstraints = (horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT);
        boolean verticalMatchConstraints = (verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT);
        // A MATCH_CONSTRAINT axis with a positive ratio whose resolved default is 4 is reported as
        // FIXED, so the measurer gets that axis's current size as a fixed dimension.
        boolean horizontalUseRatio = (horizontalMatchConstraints && widget.mDimensionRatio > 0.0F);
        boolean verticalUseRatio = (verticalMatchConstraints && widget.mDimensionRatio > 0.0F);
        if (horizontalUseRatio && widget.mResolvedMatchConstraintDefault[0] == 4) {
            measureState.horizontalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
        }

        if (verticalUseRatio && widget.mResolvedMatchConstraintDefault[1] == 4) {
            measureState.verticalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
        }

        measurer.measure(widget, measureState);
        widget.setWidth(measureState.measuredWidth);
        widget.setHeight(measureState.measuredHeight);
        widget.setHasBaseline(measureState.measuredHasBaseline);
        widget.setBaselineDistance(measureState.measuredBaseline);
        // Resets the shared pass so the state is left at the default between calls.
        measureState.pass = Measure.DEFAULT_PASS;
        return measureState.measuredNeedsSolverPass;
    }

    /**
     * Gives children a first measurement before the first solver pass, then calls end once, even
     * when no child was measured. Guidelines, barriers and widgets inside a virtual layout are
     * never measured here.
     */
    private void measureChildren(ConstraintWidgetContainer constraintWidgetContainer) {
        int size = constraintWidgetContainer.mChildren.size();
        boolean optimize = constraintWidgetContainer.optimizeFor(64);
        Measurer measurer = measurerOf(constraintWidgetContainer);

        for(int i = 0; i < size; ++i) {
            ConstraintWidget constraintWidget = constraintWidgetContainer.mChildren.get(i);
            if (!(constraintWidget instanceof Guideline) && !(constraintWidget instanceof Barrier) && !constraintWidget.isInVirtualLayout()) {
                // With flag 64 set, a widget whose horizontal and vertical runs both have resolved
                // dimensions is left alone.
                if (optimize && constraintWidget.horizontalRun != null && constraintWidget.verticalRun != null && constraintWidget.horizontalRun.isDimensionResolved() && constraintWidget.verticalRun.isDimensionResolved()) {
                    ;
                } else {
                    ConstraintWidget.DimensionBehaviour horizontalDimension = constraintWidget.getDimensionBehaviour(0);
                    ConstraintWidget.DimensionBehaviour verticalDimension = constraintWidget.getDimensionBehaviour(1);
                    // An axis counts as match-constraint here only when its default is not 1.
                    boolean horizontalMatchConstraints = horizontalDimension == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && constraintWidget.mMatchConstraintDefaultWidth != 1;
                    boolean verticalMatchConstraints = verticalDimension == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && constraintWidget.mMatchConstraintDefaultHeight != 1;
                    boolean ratioMeasure = horizontalMatchConstraints && verticalMatchConstraints;
                    // Widgets that the direct optimization resolves later are not measured here
                    boolean skip = ratioMeasure;
                    // With flag 1 set, and for any widget other than a VirtualLayout, more cases
                    // are skipped. For example, a widget that is MATCH_CONSTRAINT with default 0
                    // across, WRAP_CONTENT down and outside any horizontal chain is skipped here,
                    // but is measured when flag 1 is clear. A positive ratio with any
                    // MATCH_CONSTRAINT axis is also skipped.
                    if (!skip && constraintWidgetContainer.optimizeFor(1) && !(constraintWidget instanceof VirtualLayout)) {
                        if (horizontalDimension == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && constraintWidget.mMatchConstraintDefaultWidth == 0 && verticalDimension != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && !constraintWidget.isInHorizontalChain()) {
                            skip = true;
                        }

                        if (verticalDimension == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && constraintWidget.mMatchConstraintDefaultHeight == 0 && horizontalDimension != ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && !constraintWidget.isInHorizontalChain()) {
                            skip = true;
                        }

                        if ((horizontalDimension == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT || verticalDimension == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) && constraintWidget.mDimensionRatio > 0.0F) {
                            skip = true;
                        }
                    }

                    if (!skip) {
                        measureWidget(measurer, constraintWidget, Measure.DEFAULT_PASS);
                    }
                }
            }
        }

        measurer.end();
    }

    /**
     * Sets the container's size and pass and runs one solver layout. The minimums are read, zeroed
     * while width and height are assigned, then restored, so the stored minimums end up unchanged.
     */
    private void runPass(ConstraintWidgetContainer constraintWidgetContainer, String debugName, int pass, int width, int height) {
        int minWidth = constraintWidgetContainer.getMinWidth();
        int minHeight = constraintWidgetContainer.getMinHeight();
        constraintWidgetContainer.setMinWidth(0);
        constraintWidgetContainer.setMinHeight(0);
        constraintWidgetContainer.setWidth(width);
        constraintWidgetContainer.setHeight(height);
        constraintWidgetContainer.setMinWidth(minWidth);
        constraintWidgetContainer.setMinHeight(minHeight);
        container.setPass(pass);
        container.layout();
    }

    /**
     * Measures the container for the given optimization level and measure modes, and always
     * returns 0. It tries the direct graph measurement first. If that fails or leaves an axis
     * unresolved, it measures children and runs up to three solver layouts: the first pass plus at
     * most two intermediate passes.
     */
    public long measure(ConstraintWidgetContainer constraintWidgetContainer, int optimizationLevel, int firstPassCode, int secondPassCode, int widthMode, int widthSize, int heightMode, int heightSize, int lastWidth, int lastHeight) {
        Measurer measurer = measurerOf(constraintWidgetContainer);
        int widgetsCount = constraintWidgetContainer.mChildren.size();
        // Captured before any clamping below; every solver pass on the fallback path lays out with
        // these sizes.
        int containerWidth = constraintWidgetContainer.getWidth();
        int containerHeight = constraintWidgetContainer.getHeight();
        // Flag 128 allows the direct path even without exact modes; either 128 or 64 enables the
        // attempt.
        boolean horizontalContentsWrap = Optimizer.enabled(optimizationLevel, 128);
        boolean didOptimize = horizontalContentsWrap || Optimizer.enabled(optimizationLevel, 64);
        if (didOptimize) {
            // A child in a horizontal or vertical chain, or any VirtualLayout child, turns the
            // direct path off and ends the scan at once.
            for(int i = 0; i < widgetsCount; ++i) {
                ConstraintWidget widget = constraintWidgetContainer.mChildren.get(i);
                ConstraintWidget.DimensionBehaviour horizontalBehavior = widget.getHorizontalDimensionBehaviour();
                ConstraintWidget.DimensionBehaviour verticalBehavior = widget.getVerticalDimensionBehaviour();
                boolean bothDimensionMatchConstraints = horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT && verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
                boolean ratioMeasure = bothDimensionMatchConstraints && widget.getDimensionRatio() > 0.0F;
                if (widget.isInHorizontalChain() && ratioMeasure || widget.isInVerticalChain() && ratioMeasure || widget instanceof VirtualLayout || widget.isInHorizontalChain() || widget.isInVerticalChain()) {
                    didOptimize = false;
                    break;
                }
            }
        }

        if (didOptimize) {
            boolean optimizedMode = LinearSystem.OPTIMIZED_ENGINE;
        }

        // 1073741824 is MeasureSpec.EXACTLY
        boolean canUseOptimizedMeasure = didOptimize & (
                (widthMode == 1073741824 && heightMode == 1073741824)
                || horizontalContentsWrap);
        // Counts the axes the direct measurement covered: 0, 1 or 2.
        int measuredWidgetsCount = 0;
        boolean analyzeAsSuccess = false;
        if (canUseOptimizedMeasure) {
            // An exact axis takes the smaller of the spec size and the container maximum; for
            // example, a maximum width of 500 with widthSize 800 gives 500. A changed size
            // invalidates the graph so it is rebuilt.
            int monitoredContentsWidth = Math.min(constraintWidgetContainer.getMaxWidth(), widthSize);
            int monitoredContentsHeight = Math.min(constraintWidgetContainer.getMaxHeight(), heightSize);
            if (widthMode == 1073741824 && constraintWidgetContainer.getWidth() != monitoredContentsWidth) {
                constraintWidgetContainer.setWidth(monitoredContentsWidth);
                constraintWidgetContainer.invalidateGraph();
            }

            if (heightMode == 1073741824 && constraintWidgetContainer.getHeight() != monitoredContentsHeight) {
                constraintWidgetContainer.setHeight(monitoredContentsHeight);
                constraintWidgetContainer.invalidateGraph();
            }

            // When both axes are exact they are measured in one call and count as 2. Otherwise the
            // graph is set up and each exact axis is measured on its own; a wrap-only case reaches
            // here with 0 exact axes.
            if (widthMode == 1073741824 && heightMode == 1073741824) {
                analyzeAsSuccess = constraintWidgetContainer.directMeasure(horizontalContentsWrap);
                measuredWidgetsCount = 2;
            } else {
                analyzeAsSuccess = constraintWidgetContainer.directMeasureSetup(horizontalContentsWrap);
                if (widthMode == 1073741824) {
                    analyzeAsSuccess &= constraintWidgetContainer.directMeasureWithOrientation(horizontalContentsWrap, ConstraintWidget.HORIZONTAL);
                    measuredWidgetsCount = 1;
                }

                if (heightMode == 1073741824) {
                    analyzeAsSuccess &= constraintWidgetContainer.directMeasureWithOrientation(horizontalContentsWrap, ConstraintWidget.VERTICAL);
                    ++measuredWidgetsCount;
                }
            }

            // Widget sizes and positions are copied from the resolved runs only on success.
            if (analyzeAsSuccess) {
                constraintWidgetContainer.updateFromRuns(widthMode == 1073741824, heightMode == 1073741824);
            }
        }

        // Anything short of a successful two-axis direct measurement takes the solver path. For
        // example, exact width with a wrapped height gives a count of 1, so the solver runs even
        // though the direct width measurement succeeded.
        if (!analyzeAsSuccess || measuredWidgetsCount != 2) {
            // Saved here and put back at the end of this block, after the passes.
            int savedOptimizationLevel = constraintWidgetContainer.getOptimizationLevel();
            if (widgetsCount > 0) {
                measureChildren(constraintWidgetContainer);
            }

            // Called even with no children; in that case it only clears the list and invalidates
            // the graph.
            collectMatchConstraintWidgets(constraintWidgetContainer);
            int constraintWidgetsSize = this.constraintWidgets.size();
            if (widgetsCount > 0) {
                runPass(constraintWidgetContainer, "First pass", 0, containerWidth, containerHeight);
            }

            // The rounds below run only if some child has a MATCH_CONSTRAINT axis; otherwise the
            // first pass is the only layout.
            if (constraintWidgetsSize > 0) {
                boolean containerWrapWidth = constraintWidgetContainer.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                boolean containerWrapHeight = constraintWidgetContainer.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT;
                int maxWidth = Math.max(constraintWidgetContainer.getWidth(), container.getMinWidth());
                int maxHeight = Math.max(constraintWidgetContainer.getHeight(), container.getMinHeight());
                boolean needSolverPass = false;

                // Virtual layouts are measured first with PASS_MEASURE. A size change, or the
                // layout's own needSolverPass request, carries into the first round and forces a
                // solver run there even if nothing else changes.
                for(int widgetIndex = 0; widgetIndex < constraintWidgetsSize; ++widgetIndex) {
                    ConstraintWidget widget = constraintWidgets.get(widgetIndex);
                    if (widget instanceof VirtualLayout) {
                        int prevWidth = widget.getWidth();
                        int prevHeight = widget.getHeight();
                        needSolverPass |= measureWidget(measurer, widget, Measure.PASS_MEASURE);
                        int width = widget.getWidth();
                        int height = widget.getHeight();
                        if (width != prevWidth) {
                            widget.setWidth(width);
                            if (containerWrapWidth && widget.getRight() > maxWidth) {
                                maxWidth = Math.max(maxWidth, widget.getRight() + widget.getAnchor(ConstraintAnchor.Type.RIGHT).getMargin());
                            }

                            needSolverPass = true;
                        }

                        if (height != prevHeight) {
                            widget.setHeight(height);
                            if (containerWrapHeight && widget.getBottom() > maxHeight) {
                                maxHeight = Math.max(maxHeight, widget.getBottom() + widget.getAnchor(ConstraintAnchor.Type.BOTTOM).getMargin());
                            }

                            needSolverPass = true;
                        }

                        needSolverPass |= ((VirtualLayout)widget).needSolverPass();
                    }
                }

                // At most two rounds. Each round measures the eligible widgets, first with
                // PASS_MEASURE and then with PASS_INTERMEDIATE, and a solver layout follows only
                // if something changed. For example, a widget that was 100 wide and now measures
                // 120 sets needSolverPass, so layout runs with pass 1; if the second round changes
                // nothing and the measurer asks for nothing, the loop stops without a pass 2.
                for(int pass = 0; pass < 2; ++pass) {
                    for(int widgetIndex = 0; widgetIndex < constraintWidgetsSize; ++widgetIndex) {
                        ConstraintWidget widget = constraintWidgets.get(widgetIndex);
                        // Helpers other than virtual layouts fail this test, and virtual layouts
                        // fail the inner test, so only ordinary widgets are measured. Guidelines,
                        // visibility 8 and, on the direct path, widgets with both runs resolved
                        // are also left out.
                        if (!(widget instanceof Helper) || widget instanceof VirtualLayout) {
                            if (!(widget instanceof Guideline) && widget.getVisibility() != 8 && (!canUseOptimizedMeasure || !widget.horizontalRun.isDimensionResolved() || !widget.verticalRun.isDimensionResolved())) {
                                if (!(widget instanceof VirtualLayout)) {
                                    int prevWidth = widget.getWidth();
                                    int prevHeight = widget.getHeight();
                                    int prevBaseline = widget.getBaselineDistance();
                                    int measurePass = Measure.PASS_MEASURE;
                                    if (pass == 1) {
                                        measurePass = Measure.PASS_INTERMEDIATE;
                                    }

                                    needSolverPass |= measureWidget(measurer, widget, measurePass);
                                    int width = widget.getWidth();
                                    int height = widget.getHeight();
                                    if (width != prevWidth) {
                                        widget.setWidth(width);
                                        if (containerWrapWidth && widget.getRight() > maxWidth) {
                                            maxWidth = Math.max(maxWidth, widget.getRight() + widget.getAnchor(ConstraintAnchor.Type.RIGHT).getMargin());
                                        }

                                        needSolverPass = true;
                                    }

                                    if (height != prevHeight) {
                                        widget.setHeight(height);
                                        if (containerWrapHeight && widget.getBottom() > maxHeight) {
                                            maxHeight = Math.max(maxHeight, widget.getBottom() + widget.getAnchor(ConstraintAnchor.Type.BOTTOM).getMargin());
                                        }

                                        needSolverPass = true;
                                    }

                                    // A baseline change counts only for widgets that have a
                                    // baseline.
                                    if (widget.hasBaseline()) {
                                        int baseline = widget.getBaselineDistance();
                                        if (baseline != prevBaseline) {
                                            needSolverPass = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (!needSolverPass) {
                        break;
                    }

                    // Lays out with the container size captured at entry, then clears the flag for
                    // the next round.
                    runPass(constraintWidgetContainer, "intermediate pass", pass + 1, containerWidth, containerHeight);
                    needSolverPass = false;
                }
            }

            constraintWidgetContainer.setOptimizationLevel(savedOptimizationLevel);
        }

        return 0L;
    }

    /**
     * Refills constraintWidgets, in child order, with every child that has MATCH_CONSTRAINT on
     * either axis, then invalidates the container's graph so the next direct measurement rebuilds
     * it.
     */
    public void collectMatchConstraintWidgets(ConstraintWidgetContainer constraintWidgetContainer) {
        constraintWidgets.clear();
        int widgetsCount = constraintWidgetContainer.mChildren.size();

        for(int i = 0; i < widgetsCount; ++i) {
            ConstraintWidget widget = constraintWidgetContainer.mChildren.get(i);
            ConstraintWidget.DimensionBehaviour horizontalBehavior = widget.getHorizontalDimensionBehaviour();
            ConstraintWidget.DimensionBehaviour verticalBehavior = widget.getVerticalDimensionBehaviour();
            if (horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT || verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                constraintWidgets.add(widget);
            }
        }

        constraintWidgetContainer.invalidateGraph();
    }

    /**
     * The container's library measurer seen through this class's Measurer: the inputs are copied
     * into a BasicMeasure.Measure and the measured outputs copied back.
     */
    private static Measurer measurerOf(ConstraintWidgetContainer container) {
        BasicMeasure.Measurer measurer = container.getMeasurer();
        // One BasicMeasure.Measure serves every call through this adapter; each call of measurerOf
        // builds a fresh adapter.
        BasicMeasure.Measure basic = new BasicMeasure.Measure();
        return new Measurer() {
            @Override
            public void measure(ConstraintWidget widget, Measure measure) {
                basic.horizontalBehavior = measure.horizontalBehavior;
                basic.verticalBehavior = measure.verticalBehavior;
                basic.horizontalDimension = measure.width;
                basic.verticalDimension = measure.height;
                // The pass constant is passed on as the library's measure strategy.
                basic.measureStrategy = measure.pass;
                measurer.measure(widget, basic);
                measure.measuredWidth = basic.measuredWidth;
                measure.measuredHeight = basic.measuredHeight;
                measure.measuredBaseline = basic.measuredBaseline;
                measure.measuredHasBaseline = basic.measuredHasBaseline;
                measure.measuredNeedsSolverPass = basic.measuredNeedsSolverPass;
            }

            @Override
            public void end() {
                measurer.didMeasures();
            }
        };
    }

    /**
     * Callers read the measured fields of the Measure after measure returns; measureChildren calls
     * end once, after its batch.
     */
    public interface Measurer {
        void measure(ConstraintWidget widget, Measure measure);

        void end();
    }

    /**
     * The two behaviours, width, height and pass are inputs, and the measured fields are outputs.
     * DEFAULT_PASS is used for the first measurement, PASS_MEASURE for the virtual-layout step and
     * the first round, and PASS_INTERMEDIATE for the second round.
     */
    public static class Measure {
        public static int DEFAULT_PASS = 0;
        public static int PASS_INTERMEDIATE = 2;
        public static int PASS_MEASURE = 1;
        public ConstraintWidget.DimensionBehaviour horizontalBehavior;
        public int width;
        public int measuredBaseline;
        public boolean measuredHasBaseline;
        public int measuredHeight;
        public boolean measuredNeedsSolverPass;
        public int measuredWidth;
        public int pass;
        public ConstraintWidget.DimensionBehaviour verticalBehavior;
        public int height;

        public Measure() {
        }
    }
}
