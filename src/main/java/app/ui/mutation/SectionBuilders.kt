/*
 * Turns a check target's captured screens into screen sections for two tabs. The Breaks tab keeps
 * only screens where some element is left unguarded; the Coverage tab keeps every screen. Both
 * tabs match breaks to elements through breaksOn. A break belongs to an element when its mutation
 * site names the same screen and its element id equals the element's key. When the site has no id,
 * its text is compared instead. Each matched element becomes a CoverageEntry carrying an outcome,
 * a quoted title, a fixed description, its bounds, its breaks and an ignore action built from its
 * id and text.
 */
package app.ui.mutation

/**
 * Scans every break of the target once per element, so the cost grows as elements times breaks. A
 * site without elementId falls back to its text, so any element whose key equals that text gets
 * the break.
 */
private fun breaksOn(target: CheckTarget, screen: ScreenCapture, element: ElementState) = target.breaks.filter {
    val site = it.check.mutation.site
    site.screen == screen.name && (site.elementId ?: site.text) == element.key
}

/**
 * For example, text Hello, Sam with id greeting gives "Hello, Sam" in quotes followed by " ·
 * greeting". Without an id, the title is only the quoted text.
 */
private fun titleOf(element: ElementState) = "\"${element.text}\"" + (element.id?.let { " · $it" } ?: "")

/** The Breaks tab: captured screens with survived breaks or unchecked texts, each broken element an entry. */
object BreaksSectionBuilder {
    // mapNotNull drops every screen whose section comes back null at the end of this lambda.
    fun build(target: CheckTarget): List<CoverageSection> = target.screens.mapNotNull { screen ->
        val entries = screen.elements.mapNotNull { element ->
            val breaks = breaksOn(target, screen, element).ifEmpty { return@mapNotNull null }
            val survived = breaks.filter { it.outcome == BreakOutcome.Survived }
            // The branch order decides the outcome. Any survived break that is not TEXT gives
            // SURVIVED. Survived TEXT breaks alone give UNCHECKED. Otherwise any inconclusive
            // break gives INCONCLUSIVE, and every other case gives CAUGHT. For example, one
            // survived TEXT break plus one caught DROP_TAP gives UNCHECKED.
            val outcome = when {
                survived.any { it.check.mutation.operator != BreakKind.TEXT } -> CoverageFilter.SURVIVED
                survived.isNotEmpty() -> CoverageFilter.UNCHECKED
                breaks.any { it.outcome == BreakOutcome.Inconclusive } -> CoverageFilter.INCONCLUSIVE
                else -> CoverageFilter.CAUGHT
            }
            val description = when (outcome) {
                CoverageFilter.SURVIVED -> "The flow passed with this element broken: no step depends on it."
                CoverageFilter.UNCHECKED -> "Shown, but no step checks its text."
                CoverageFilter.INCONCLUSIVE -> "Not every break could be judged here."
                else -> "Every break here failed the flow."
            }
            // A step is suggested only when at least one break survived. suggestStep can still
            // return null.
            CoverageEntry(element.key, outcome, titleOf(element), description, element.bounds, breaks,
                survived.takeIf { it.isNotEmpty() }?.let { suggestStep(target, screen, element, it) },
                CoverageAction(element.id, element.text))
        }
        // Entries that are only CAUGHT or INCONCLUSIVE never keep a screen on this tab. At least
        // one SURVIVED or UNCHECKED entry is needed.
        val broken = entries.any { it.outcome == CoverageFilter.SURVIVED || it.outcome == CoverageFilter.UNCHECKED }
        CoverageSection(SectionId(screen.name), entries, true, screen).takeIf { broken }
    }

    /** A dropped tap is caught by checking the screen it opens; anything else by checking the element's text. */
    private fun suggestStep(target: CheckTarget, screen: ScreenCapture, element: ElementState, survived: List<BreakResult>): CheckEvent? {
        // This branch runs only when every survived break is a dropped tap. It returns null when
        // element.opens names no captured screen, or when that screen has no elements.
        if (survived.all { it.check.mutation.operator == BreakKind.DROP_TAP }) {
            val opened = target.screens.firstOrNull { it.name == element.opens }?.elements?.firstOrNull() ?: return null
            // The step goes at the current screen's lastStep, after the tap, and checks the first
            // element of the opened screen. In the test, the logout tap yields CheckEvent(4, "see:
            // Welcome back").
            return CheckEvent(screen.lastStep, "see: ${opened.text}")
        }
        // Mixed or non-tap survivors get a text check at the screen's firstStep.
        return CheckEvent(screen.firstStep, "see: ${element.text}")
    }
}

/** The Coverage tab: every captured screen, each element by what the steps did to it. */
object CoverageSectionBuilder {
    /**
     * map keeps every screen, including one whose elements are all ignored and which so has no
     * entries.
     */
    fun build(target: CheckTarget, data: CoverageData): List<CoverageSection> = target.screens.map { screen ->
        val elements = screen.elements.filter { it.key !in data.ignored }
        val entries = elements.map { element ->
            val breaks = breaksOn(target, screen, element)
            // VERIFIED needs a check, at least one break and every break caught. The isNotEmpty
            // guard matters because all on an empty list is true. Without it, a checked element
            // with no breaks would pass as VERIFIED; with it, that element stays CHECKED.
            val outcome = when {
                element.checked && breaks.isNotEmpty() && breaks.all { it.outcome == BreakOutcome.Caught } -> CoverageFilter.VERIFIED
                element.checked -> CoverageFilter.CHECKED
                element.touched -> CoverageFilter.TOUCHED
                else -> CoverageFilter.NOT_TOUCHED
            }
            val description = when (outcome) {
                CoverageFilter.VERIFIED -> "Checked by a step, and every break on it failed the flow."
                CoverageFilter.CHECKED -> "Checked by a step."
                CoverageFilter.TOUCHED -> "A step acted on it, but none checks it."
                else -> "No step acts on it or checks it."
            }
            CoverageEntry(element.key, outcome, titleOf(element), description, element.bounds, breaks,
                ignoreAction = CoverageAction(element.id, element.text))
        }
        // The flag is true when any kept element was touched or checked by a step.
        CoverageSection(SectionId(screen.name), entries, elements.any { it.touched || it.checked }, screen)
    }
}
