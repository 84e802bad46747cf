package app.validation

/** The name some callers give a text-field rule. */
typealias TextValidator = validation.Validator
