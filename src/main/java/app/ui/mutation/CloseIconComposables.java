/*
 * Exposes one shared composable lambda that draws a small close icon in the chrome's dim text
 * color. The lambda wraps the private CloseIcon function, and callers reach it only through the
 * singleton's getter.
 */
package app.ui.mutation;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposableTarget;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.unit.DpKt;

import ge.devtool.app.ui.chrome.ConductorChromeTokens;
import ge.devtool.app.ui.chrome.ConductorIcons;
import ge.devtool.app.ui.chrome.ConductorIconsKt;
import ge.devtool.app.ui.chrome.IconDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CloseIconComposables {
    public static final CloseIconComposables INSTANCE = new CloseIconComposables();
    /**
     * Built once and shared by every caller, so the runtime treats it as the same composable group.
     */
    private static Function2<Composer, Integer, Unit> closeIconLambda = (Function2) ComposableLambdaKt.composableLambdaInstance(
            -2030260791, false, (Function2) (composer, changed) -> CloseIconComposables.CloseIcon((Composer) composer, ((Integer) changed).intValue()));

    /**
     * Every caller gets this same instance, which is built once when the class loads.
     */
    public final Function2<Composer, Integer, Unit> getCloseIconLambda() {
        return closeIconLambda;
    }

    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    private static final Unit CloseIcon(Composer composer, int changed) {
        // Skip recomposition when nothing changed
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // Draws the close icon at 11 dp, with its tint taken from the dim text token read
            // through this composer.
            ConductorIconsKt.Icon_PP81a7o(ConductorIcons.INSTANCE.getClose(), null, DpKt.getDp(11), ConductorIconsKt.boxColor(ConductorChromeTokens.INSTANCE.getTextDim(composer, 6)), null, composer, 384 | IconDef.$stable, 18);
            return Unit.INSTANCE;
        }
        // When skipping, this moves the composer past the group the body would have emitted, so
        // its position stays in step.
        composer.skipToGroupEnd();
        return Unit.INSTANCE;
    }
}
