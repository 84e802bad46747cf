/*
 * File event with no data that always asks for a refetch.
 */
package flipboard.service

class RefetchFileEvent : FileEvent(true)
