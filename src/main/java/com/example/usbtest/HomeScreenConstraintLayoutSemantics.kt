/*
 * Semantics block for the home screen layout that attaches the shared Measurer as the design info
 * provider. It sets one property and keeps only the measurer reference it was built with.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

@Suppress(
    "KotlinRedundantDiagnosticSuppress",
    "SpellCheckingInspection"
)
internal class HomeScreenConstraintLayoutSemantics(
    private val measurer: Measurer
) : Function1<SemanticsPropertyReceiver, Unit> {
    public override operator fun invoke(semantics: SemanticsPropertyReceiver) {
        // Exposes the measurer as this node's design info provider, so readers of the semantics
        // tree can query its layout information.
        semantics.designInfoProvider = measurer
    }
}
