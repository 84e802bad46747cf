/*
 * Wraps a decoded guide for emission on ContentGuideStore's guideSubject.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide

class ContentGuideUpdate(val guide: ConfigContentGuide)
