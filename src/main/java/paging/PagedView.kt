package paging

import activation.Activatable

/** An item view shown on a page of a pager or flip view; it is switched on while its page is current. */
interface PagedView : Activatable
