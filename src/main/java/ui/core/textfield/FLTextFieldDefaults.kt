package ui.core.textfield

import c1.u1_2

import com.flipboard.ui.core.R

import e0.q_2
import e0.v1_2
import e0.w1_2

import k0.m_2
import k0.p_2

import u1.c_2

object FLTextFieldDefaults {

    fun getColors(value: Long, composer: m_2, changed: Int): v1_2 {
        composer.A(-1572977651)
        if (p_2.I()) {
            p_2.U(-1572977651, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.getColors (TextFields.kt:79)")
        }
        val fadedColor1 = u1_2.q(value, q_2.a.d(composer, q_2.b), 0f, 0f, 0f, 14, null)
        val fadedColor2 = u1_2.q(value, q_2.a.b(composer, q_2.b), 0f, 0f, 0f, 14, null)
        val fadedColor3 = u1_2.q(value, q_2.a.d(composer, q_2.b), 0f, 0f, 0f, 14, null)
        val fadedColor4 = u1_2.q(value, q_2.a.b(composer, q_2.b), 0f, 0f, 0f, 14, null)
        val fadedColor5 = u1_2.q(value, q_2.a.b(composer, q_2.b), 0f, 0f, 0f, 14, null)
        val brandRed1 = c_2.a(R.color.brand_red, composer, 0)
        val brandRed2 = c_2.a(R.color.brand_red, composer, 0)
        val brandRed3 = c_2.a(R.color.brand_red, composer, 0)
        val shiftedFlags = (changed shl 15) and 0x70000
        val colors = w1_2.a.j(
            value,
            0L,
            0L,
            value,
            brandRed3,
            value,
            fadedColor1,
            fadedColor2,
            brandRed2,
            0L,
            0L,
            0L,
            0L,
            0L,
            0L,
            value,
            fadedColor3,
            fadedColor4,
            brandRed1,
            value,
            fadedColor5,
            composer,
            (changed and 0xe) or ((changed shl 9) and 0x1c00) or shiftedFlags,
            shiftedFlags or ((changed shl 27) and 0x70000000),
            48,
            32262
        )
        if (p_2.I()) {
            p_2.T()
        }
        composer.P()
        return colors
    }

    fun getColorsNoLineDecoration(value: Long, composer: m_2, changed: Int): v1_2 {
        composer.A(447673448)
        if (p_2.I()) {
            p_2.U(447673448, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.getColorsNoLineDecoration (TextFields.kt:98)")
        }
        val transparent = u1_2.b.f()
        val fadedColor1 = u1_2.q(value, q_2.a.d(composer, q_2.b), 0f, 0f, 0f, 14, null)
        val fadedColor2 = u1_2.q(value, q_2.a.b(composer, q_2.b), 0f, 0f, 0f, 14, null)
        val fadedColor3 = u1_2.q(value, q_2.a.b(composer, q_2.b), 0f, 0f, 0f, 14, null)
        val brandRed = c_2.a(R.color.brand_red, composer, 0)
        val colors = w1_2.a.m(
            value,
            0L,
            transparent,
            value,
            c_2.a(R.color.brand_red, composer, 0),
            u1_2.b.f(),
            u1_2.b.f(),
            u1_2.b.f(),
            0L,
            0L,
            0L,
            0L,
            0L,
            0L,
            0L,
            value,
            fadedColor1,
            fadedColor2,
            brandRed,
            value,
            fadedColor3,
            composer,
            (changed and 0xe) or 0xdb0180 or ((changed shl 9) and 0x1c00),
            ((changed shl 15) and 0x70000) or ((changed shl 27) and 0x70000000),
            48,
            32514
        )
        if (p_2.I()) {
            p_2.T()
        }
        composer.P()
        return colors
    }

    fun getColorsTertiary(composer: m_2, changed: Int): v1_2 {
        composer.A(-1460622203)
        if (p_2.I()) {
            p_2.U(-1460622203, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsTertiary> (TextFields.kt:61)")
        }
        val colors = getColors(c_2.a(R.color.text_tertiary, composer, 0), composer, (changed shl 3) and 112)
        if (p_2.I()) {
            p_2.T()
        }
        composer.P()
        return colors
    }

    fun getColorsPrimaryTextField(composer: m_2, changed: Int): v1_2 {
        composer.A(-801216667)
        if (p_2.I()) {
            p_2.U(-801216667, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsPrimaryTextField> (TextFields.kt:65)")
        }
        val colors = getColorsNoLineDecoration(c_2.a(R.color.text_primary, composer, 0), composer, (changed shl 3) and 112)
        if (p_2.I()) {
            p_2.T()
        }
        composer.P()
        return colors
    }

    fun getColorsTertiaryTextField(composer: m_2, changed: Int): v1_2 {
        composer.A(493151207)
        if (p_2.I()) {
            p_2.U(493151207, changed, -1, "com.flipboard.ui.core.textfield.FLTextFieldDefaults.<get-colorsTertiaryTextField> (TextFields.kt:69)")
        }
        val colors = getColorsNoLineDecoration(c_2.a(R.color.text_tertiary, composer, 0), composer, (changed shl 3) and 112)
        if (p_2.I()) {
            p_2.T()
        }
        composer.P()
        return colors
    }
}
