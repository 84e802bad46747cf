package flipboard.service

/** The cache and fetcher of items' social activity, under the name some callers use. */
typealias ActivityCache = FranchiseInfo
