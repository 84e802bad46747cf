package ats.helper

/** An error of the ATS SDK, handed to the app's callbacks. */
class LRAtsException(message: String) : Exception(message)
