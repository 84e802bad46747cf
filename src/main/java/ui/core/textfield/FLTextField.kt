package ui.core.textfield

import b0.y_2
import b0.z_2

import bq.l_2
import bq.q_2

import e0.d2_2
import e0.e1_2
import e0.v1_2
import e0.x0_2

import j2.i_2

import k0.a4_2
import k0.f_2
import k0.j2_2
import k0.j_2
import k0.m_2
import k0.p_2
import k0.t2_2
import k0.v2_2
import k0.x_2

import op.l0_2

import p1.j0_2

import r1.g_2

import s0.c_2

import v.e_2

import w0.h_2

import x1.m0_2

fun FLTextField(
    value: String,
    onValueChange: l_2<String, l0_2>,
    modifier: h_2?,
    label: String?,
    placeholder: String?,
    enabled: Boolean,
    maxLines: Int,
    isError: Boolean,
    supportingText: String?,
    singleLine: Boolean,
    colors: v1_2?,
    interactionSource: z_2?,
    shape: y_2?,
    composer: m_2,
    changed: Int,
    changed1: Int,
    defaults: Int
) {
    var dirty = changed
    var dirty1 = changed1
    var enabledValue = enabled
    var maxLinesValue = maxLines
    var isErrorValue = isError
    var singleLineValue = singleLine
    val composer1 = composer.g(2059657034)
    if ((defaults and 1) != 0) {
        dirty = changed or 6
    } else if ((changed and 0xe) == 0) {
        dirty = (if (composer1.Q(value)) 4 else 2) or changed
    }
    if ((defaults and 2) != 0) {
        dirty = dirty or 0x30
    } else if ((changed and 0x70) == 0) {
        dirty = dirty or (if (composer1.E(onValueChange)) 32 else 16)
    }
    val modifierDefault = defaults and 4
    if (modifierDefault != 0) {
        dirty = dirty or 0x180
    } else if ((changed and 0x380) == 0) {
        dirty = dirty or (if (composer1.Q(modifier)) 256 else 128)
    }
    val labelDefault = defaults and 8
    if (labelDefault != 0) {
        dirty = dirty or 0xc00
    } else if ((changed and 0x1c00) == 0) {
        dirty = dirty or (if (composer1.Q(label)) 2048 else 1024)
    }
    val placeholderDefault = defaults and 0x10
    if (placeholderDefault != 0) {
        dirty = dirty or 0x6000
    } else if ((changed and 0xe000) == 0) {
        dirty = dirty or (if (composer1.Q(placeholder)) 16384 else 8192)
    }
    val enabledDefault = defaults and 0x20
    if (enabledDefault != 0) {
        dirty = dirty or 0x30000
    } else if ((changed and 0x70000) == 0) {
        dirty = dirty or (if (composer1.a(enabledValue)) 131072 else 65536)
    }
    val maxLinesDefault = defaults and 0x40
    if (maxLinesDefault != 0) {
        dirty = dirty or 0x180000
    } else if ((changed and 0x380000) == 0) {
        dirty = dirty or (if (composer1.c(maxLinesValue)) 1048576 else 524288)
    }
    val isErrorDefault = defaults and 0x80
    if (isErrorDefault != 0) {
        dirty = dirty or 0xc00000
    } else if ((changed and 0x1c00000) == 0) {
        dirty = dirty or (if (composer1.a(isErrorValue)) 8388608 else 4194304)
    }
    val supportingTextDefault = defaults and 0x100
    if (supportingTextDefault != 0) {
        dirty = dirty or 0x6000000
    } else if ((changed and 0xe000000) == 0) {
        dirty = dirty or (if (composer1.Q(supportingText)) 67108864 else 33554432)
    }
    val singleLineDefault = defaults and 0x200
    if (singleLineDefault != 0) {
        dirty = dirty or 0x30000000
    } else if ((changed and 0x70000000) == 0) {
        dirty = dirty or (if (composer1.a(singleLineValue)) 536870912 else 268435456)
    }
    if ((changed1 and 0xe) == 0) {
        dirty1 = changed1 or (if ((defaults and 0x400) == 0 && composer1.Q(colors)) 4 else 2)
    }
    val interactionSourceDefault = defaults and 0x800
    if (interactionSourceDefault != 0) {
        dirty1 = dirty1 or 0x30
    } else if ((changed1 and 0x70) == 0) {
        dirty1 = dirty1 or (if (composer1.Q(interactionSource)) 32 else 16)
    }
    val shapeDefault = defaults and 0x1000
    if (shapeDefault != 0) {
        dirty1 = dirty1 or 0x180
    } else if ((changed1 and 0x380) == 0) {
        dirty1 = dirty1 or (if (composer1.Q(shape)) 256 else 128)
    }
    val labelValue: String?
    val placeholderValue: String?
    val supportingTextValue: String?
    val colorsValue: v1_2?
    val interactionSourceValue: z_2?
    val shapeValue: y_2?
    val modifierValue: h_2?
    // Skip recomposition when no argument changed
    if ((dirty and 0x5b6db6db) == 306783378 && (dirty1 and 0x2db) == 146 && composer1.h()) {
        composer1.J()
        labelValue = label
        placeholderValue = placeholder
        supportingTextValue = supportingText
        colorsValue = colors
        interactionSourceValue = interactionSource
        shapeValue = shape
        modifierValue = modifier
    } else {
        composer1.F()
        if ((changed and 1) != 0 && !composer1.L()) {
            composer1.J()
            if ((defaults and 0x400) != 0) {
                dirty1 = dirty1 and 0xe.inv()
            }
            modifierValue = modifier
            labelValue = label
            placeholderValue = placeholder
            supportingTextValue = supportingText
            colorsValue = colors
            interactionSourceValue = interactionSource
            shapeValue = shape
        } else {
            // Resolve default arguments
            modifierValue = if (modifierDefault != 0) h_2.a_5 else modifier
            labelValue = if (labelDefault != 0) null else label
            placeholderValue = if (placeholderDefault != 0) null else placeholder
            if (enabledDefault != 0) {
                enabledValue = true
            }
            if (maxLinesDefault != 0) {
                maxLinesValue = 1
            }
            if (isErrorDefault != 0) {
                isErrorValue = false
            }
            supportingTextValue = if (supportingTextDefault != 0) null else supportingText
            if (singleLineDefault != 0) {
                singleLineValue = true
            }
            if ((defaults and 0x400) != 0) {
                colorsValue = FLTextFieldDefaults.getColorsTertiary(composer1, 6)
                dirty1 = dirty1 and 0xe.inv()
            } else {
                colorsValue = colors
            }
            interactionSourceValue = if (interactionSourceDefault != 0) z_2.e.a() else interactionSource
            shapeValue = if (shapeDefault != 0) y_2.g.a() else shape
        }
        composer1.s()
        if (p_2.I()) {
            p_2.U(2059657034, dirty, dirty1, "com.flipboard.ui.core.textfield.FLTextField (TextFields.kt:148)")
        }
        val columnChanged = (dirty shr 6) and 0xe
        composer1.A(-483455358)
        val verticalArrangement = v.a_2.a.g()
        val horizontalAlignment = w0.b_2.a.k()
        val shiftedColumnChanged = columnChanged shr 3
        val measurePolicy: j0_2 = e_2.a(
            verticalArrangement,
            horizontalAlignment,
            composer1,
            (shiftedColumnChanged and 0x70) or (shiftedColumnChanged and 0xe)
        )
        composer1.A(-1323940314)
        val compositeKeyHash = j_2.a(composer1, 0)
        val localMap: x_2 = composer1.n()
        val nodeFactory = g_2.v
        val constructor: bq.a_2<g_2> = nodeFactory.a()
        val materializer: q_2<v2_2<g_2>, m_2, Int, l0_2> = p1.x_2.a(modifierValue)
        val materializerChanged = ((((columnChanged shl 3) and 0x70) shl 9) and 0x1c00) or 6
        if (composer1.i() !is f_2) {
            j_2.c()
        }
        composer1.H()
        if (composer1.e()) {
            composer1.w(constructor)
        } else {
            composer1.o()
        }
        val updater = a4_2.a(composer1)
        a4_2.b(updater, measurePolicy, nodeFactory.c())
        a4_2.b(updater, localMap, nodeFactory.e())
        val setCompositeKeyHash = nodeFactory.b()
        if (updater.e() || updater.B() != compositeKeyHash) {
            updater.p(compositeKeyHash)
            updater.t(compositeKeyHash, setCompositeKeyHash)
        }
        materializer.p(v2_2.a(v2_2.b(composer1)), composer1, (materializerChanged shr 3) and 0x70)
        composer1.A(2058660585)
        val columnScope = v.h_2.a
        val labelContent = c_2.b(composer1, -1104576838, true, object : bq.p_2<m_2, Int, l0_2> {
            override fun invoke(labelComposer: m_2, labelChanged: Int): l0_2 {
                if ((labelChanged and 11) != 2 || !labelComposer.h()) {
                    if (p_2.I()) {
                        p_2.U(-1104576838, labelChanged, -1, "com.flipboard.ui.core.textfield.FLTextField.<anonymous>.<anonymous> (TextFields.kt:158)")
                    }
                    val text = labelValue
                    if (text != null) {
                        d2_2.b(
                            text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                            x0_2.a.c(labelComposer, x0_2.b).d(), labelComposer, 0, 0, 65534
                        )
                    }
                    if (p_2.I()) {
                        p_2.T()
                    }
                } else {
                    labelComposer.J()
                }
                return l0_2.a
            }
        })
        val placeholderContent = c_2.b(composer1, 1150926971, true, object : bq.p_2<m_2, Int, l0_2> {
            override fun invoke(placeholderComposer: m_2, placeholderChanged: Int): l0_2 {
                if ((placeholderChanged and 11) != 2 || !placeholderComposer.h()) {
                    if (p_2.I()) {
                        p_2.U(1150926971, placeholderChanged, -1, "com.flipboard.ui.core.textfield.FLTextField.<anonymous>.<anonymous> (TextFields.kt:163)")
                    }
                    val text = placeholderValue
                    if (text != null) {
                        d2_2.b(
                            text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                            x0_2.a.c(placeholderComposer, x0_2.b).d(), placeholderComposer, 0, 0, 65534
                        )
                    }
                    if (p_2.I()) {
                        p_2.T()
                    }
                } else {
                    placeholderComposer.J()
                }
                return l0_2.a
            }
        })
        val shiftedDirty1 = dirty1 shl 3
        val shiftedDirty = dirty shr 3
        e1_2.a(
            value,
            onValueChange,
            null,
            singleLineValue,
            false,
            null,
            labelContent,
            placeholderContent,
            null,
            null,
            isErrorValue,
            null,
            interactionSourceValue,
            shapeValue,
            enabledValue,
            maxLinesValue,
            0,
            null,
            null,
            colorsValue,
            composer1,
            (dirty and 0xe) or 0xd80000 or (dirty and 0x70) or ((dirty shr 18) and 0x1c00),
            (shiftedDirty1 and 0x1c00) or ((shiftedDirty1 and 0x380) or ((dirty shr 21) and 0xe)) or
                (shiftedDirty and 0xe000) or (shiftedDirty and 0x70000) or ((dirty1 shl 27) and 0x70000000),
            461620
        )
        composer1.A(-887599775)
        // Error text below the field
        if (isErrorValue && supportingTextValue != null) {
            val errorModifier = androidx.compose.foundation.layout.m_2.l(h_2.a_5, i_2.k(8), 0.0f, 0.0f, 0.0f, 14, null)
            val errorStyle: m0_2 = x0_2.a.c(composer1, x0_2.b).d()
            d2_2.b(
                supportingTextValue,
                errorModifier,
                u1.c_2.a(com.flipboard.ui.core.R.color.brand_red, composer1, 0),
                0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                errorStyle,
                composer1,
                ((dirty shr 24) and 0xe) or 0x30,
                0,
                65528
            )
        }
        composer1.P()
        composer1.P()
        composer1.r()
        composer1.P()
        composer1.P()
        if (p_2.I()) {
            p_2.T()
        }
    }
    val scope: t2_2? = composer1.j()
    if (scope != null) {
        scope.a(object : bq.p_2<m_2, Int, l0_2> {
            override fun invoke(scopeComposer: m_2, scopeChanged: Int): l0_2 {
                FLTextField(
                    value,
                    onValueChange,
                    modifierValue,
                    labelValue,
                    placeholderValue,
                    enabledValue,
                    maxLinesValue,
                    isErrorValue,
                    supportingTextValue,
                    singleLineValue,
                    colorsValue,
                    interactionSourceValue,
                    shapeValue,
                    scopeComposer,
                    j2_2.a(changed or 1),
                    j2_2.a(changed1),
                    defaults
                )
                return l0_2.a
            }
        })
    }
}
