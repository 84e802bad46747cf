/*
 * Adds nothing to EnvelopeService and only passes the optional database through.
 */
package selmemex.ats

import com.selmemex.ats.database.EnvelopeDao
import service.EnvelopeService

class TestModeDatabaseStorage(databaseManager: EnvelopeDao?)
    : EnvelopeService(databaseManager)
