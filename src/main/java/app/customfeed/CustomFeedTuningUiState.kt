package app.customfeed

/** State of the tune-custom-feed screen: loading or showing the item's filter sources, then saving them. */
sealed class CustomFeedTuningUiState {
    object DataLoading : CustomFeedTuningUiState()

    object DataError : CustomFeedTuningUiState()

    object DataResults : CustomFeedTuningUiState()

    object UpdateFeedLoading : CustomFeedTuningUiState()

    object UpdateFeedError : CustomFeedTuningUiState()

    object UpdateFeedComplete : CustomFeedTuningUiState()
}
