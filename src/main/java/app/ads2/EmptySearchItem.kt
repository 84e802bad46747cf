/*
 * A SearchItem subtype that carries no data.
 */
package app.ads2

class EmptySearchItem : SearchItem()
