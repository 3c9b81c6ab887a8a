/*
 * Composes the home screen inside a ConstraintLayout scope: two images and three texts, each tied
 * to a reference from createRefs and to one of the HomeScreen constraint blocks. Each composition
 * writes the tracker the measure policy reads, records Content as the composition source if none
 * was known, and resets the scope before rebuilding references in a fixed order. Constraints chain
 * from the centred devices picture to the title and then the subtitle, with the logo pinned to the
 * top and the version to the bottom. The subtitle gets 20 dp from its constraint plus 10 dp of top
 * padding, 30 dp under the title. A remembered ConstraintSetSwap runs as a SideEffect.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.example.usbtest

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.example.usbtest.R
import kotlinx.coroutines.channels.Channel

@Suppress(
    "KotlinRedundantDiagnosticSuppress",
    "SpellCheckingInspection",
    "RedundantVisibilityModifier"
)
/**
 * Keeps no state beyond its parameters. Everything that must last across compositions is passed in
 * from outside.
 */
internal class HomeScreenConstraintLayoutContent(
    private val contentTracker: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val start: MutableState<RawConstraintSet?>,
    private val end: MutableState<RawConstraintSet?>,
    private val activity: MainActivity
) {
    @Suppress("BooleanMethodIsAlwaysInverted")
    @Composable
    public operator fun invoke() {
        // Writing this state marks the content as recomposed. The measure policy reads the same
        // state, so each run of this content also triggers a remeasure.
        contentTracker.value = Unit
        // Only an Unknown source is replaced. Any source already recorded is kept as it is.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears the references from the previous composition so that createRefs hands out
        // references in the same order each time.
        scope.reset()
        scope.apply {
            // The destructuring order decides which reference each child gets. Reordering these
            // names swaps the constraints between children.
            val (devicesRef,
                logoRef,
                titleRef,
                subtitleRef,
                versionRef
            ) = createRefs()
            // The logo uses the top block: 40 dp below the top and centred. A null
            // contentDescription leaves both images out of accessibility announcements.
            Image(
                painter = painterResource(R.drawable.logo_garvimex_vector),
                contentDescription = null,
                modifier = Modifier.constrainAs(logoRef, remember { HomeScreenTopConstrain })
            )

            // centerTo places the picture in the middle of the layout, and that picture is the
            // anchor the title and subtitle hang from.
            Image(
                painter = painterResource(R.drawable.devices),
                contentDescription = null,
                modifier = Modifier.constrainAs(devicesRef, remember { HomeScreenCenterConstrain })
            )

            // The block is keyed on devicesRef, so it is rebuilt whenever that reference changes.
            Text(
                text = "GARVIMEX\nCONFIGURATOR",
                modifier = Modifier.constrainAs(
                    titleRef,
                    remember(devicesRef) { HomeScreenBelowConstrain(devicesRef) }
                ),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineLarge
            )

            // The block is keyed on titleRef, so the subtitle stays placed relative to the title
            // even if that reference changes.
            Text(
                text = "УДОБНАЯ НАСТРОЙКА\nПРИБОРОВ РЭЛСИБ",
                modifier = Modifier
                    .padding(top = 10.dp)
                    .constrainAs(
                        subtitleRef,
                        remember(titleRef) { HomeScreenBelowConstrain(titleRef) }
                    ),
                color = Color.White,
                fontSize = activity.getDpTextUnit(16),
                textAlign = TextAlign.Center
            )

            // The 20 dp bottom padding is part of the measured element, so the visible text ends
            // 20 dp above the edge it is linked to.
            Text(
                text = "Версия 1.2.0",
                modifier = Modifier
                    .padding(bottom = 20.dp)
                    .constrainAs(versionRef, remember { HomeScreenBottomConstrain }),
                color = Color.White
            )

            // The effect is rebuilt only when scope or channel change. start and end are captured
            // from the first build.
            val effect = remember(scope, channel) {
                // While neither scope nor channel changes, the same effect instance is handed to
                // SideEffect on each composition.
                ConstraintSetSwap(scope, start, end, channel)
            }

            // Runs after every successful composition of this content.
            SideEffect(effect)
        }
    }
}
