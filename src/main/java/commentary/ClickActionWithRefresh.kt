package commentary

import a1.f_2
import a1.g_2

internal class ClickActionWithRefresh(
    private val state: g_2,
    private val action: () -> Unit
): () -> Unit {
    override fun invoke() {
        f_2.a(state, false, 1, null)
        action()
    }
}
