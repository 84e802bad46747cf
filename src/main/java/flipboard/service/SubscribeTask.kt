package flipboard.service

import android.os.AsyncTask
import oo.l_2
import po.c_2
import util.subscribeOnMainThread

class SubscribeTask internal constructor() : AsyncTask<Any, Any, c_2>() {

    override fun doInBackground(vararg params: Any): c_2 {
        val empty = l_2.I<Any>()
        return empty.subscribeOnMainThread().s0()
    }
}
