package meldetor

private data class AlertButtonConfig(val label: String, val onClick: () -> Unit)
