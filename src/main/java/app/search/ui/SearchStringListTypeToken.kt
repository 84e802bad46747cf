package app.search.ui

import yf.a_2

class SearchStringListTypeToken internal constructor() : a_2<List<String>>()
