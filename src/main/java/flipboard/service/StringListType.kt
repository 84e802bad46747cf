package flipboard.service

class StringListType internal constructor() : yf.a_2<List<String>>()
