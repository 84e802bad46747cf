/*
 * Adds nothing to EnvelopeService and only passes the optional a_2 through.
 */
package selmemex.ats

import com.selmemex.ats.database.a_2
import persistence.EnvelopeService

class TestModeDatabaseStorage(databaseManager: a_2?)
    : EnvelopeService(databaseManager)
