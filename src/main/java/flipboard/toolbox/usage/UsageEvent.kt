package flipboard.toolbox.usage

/**
 * One analytics event: what happened ([event_action]) where ([event_category]) with its details
 * ([event_data]). Built by [create], filled through [set] and handed to the usage pipeline by
 * [submit]; the pipeline adds the common [prop]erties and uploads events in batches, then gives
 * them back through [recycle].
 */
class UsageEvent {
    @JvmField var event_action: EventAction? = null
    @JvmField var event_category: EventCategory? = null
    @JvmField var event_data: MutableMap<String, Any?>? = null
    @JvmField var prop: Properties? = null
    /** The product the event is counted for when it is not the app itself (e.g. a notification email); null for the app. */
    @JvmField var product_type: ProductType? = null

    /** Sets one detail of the event; a null value leaves the detail out. */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent = set(key.name, value)

    operator fun set(key: String, value: Any?): UsageEvent {
        val data = event_data ?: LinkedHashMap<String, Any?>().also { event_data = it }
        if (value == null) data.remove(key) else data[key] = value
        return this
    }

    /** Hands the event to the usage pipeline, optionally also sending it to Firebase Analytics. */
    @JvmOverloads
    fun submit(sendToFirebase: Boolean = false) {
        val manager = usageManager ?: return
        prop = Properties(manager)
        manager.submit(this, sendToFirebase)
    }

    private fun clear() {
        event_action = null
        event_category = null
        event_data = null
        prop = null
        product_type = null
    }

    companion object {
        private const val MAX_POOL_SIZE = 64
        private val pool = ArrayDeque<UsageEvent>()

        /** The pipeline that [submit] hands events to; set when the usage manager starts. */
        @JvmStatic
        @Volatile
        var usageManager: UsageManager? = null

        @JvmStatic
        fun create(action: EventAction, category: EventCategory): UsageEvent {
            val event = synchronized(pool) { pool.removeFirstOrNull() } ?: UsageEvent()
            event.event_action = action
            event.event_category = category
            return event
        }

        /** An event counted for [productType] rather than for the app itself. */
        @JvmStatic
        fun create(action: EventAction, category: EventCategory, productType: ProductType): UsageEvent =
            create(action, category).also { it.product_type = productType }

        /** Returns sent events to the pool that [create] draws from. */
        @JvmStatic
        fun recycle(events: List<UsageEvent>) {
            synchronized(pool) {
                for (event in events) {
                    event.clear()
                    if (pool.size < MAX_POOL_SIZE) pool.addLast(event)
                }
            }
        }
    }

    enum class EventAction {
        accept_contributor_invite, activated, ad_placement, associate_board, block, click, comment,
        connect_find_friends, crash_report, create, create_invite_link, display, display_error,
        display_item, edit, edit_home, end_of_feed, enter, enter_bar, exit, favorite, flip, follow,
        hint, hint_tap, install_attribution, interact, inventory, invite_contributor, join_group,
        leave_group, like, link_webenter, link_webview, login, mute, navigate, open_flipboard,
        open_helpshift_chat, pagebox_display, pagebox_tap, playback, quartile, receive,
        receive_contributor_invite, reload, report, save_image, share, share_image_data,
        show_find_friends, show_hidden_comment, show_less, social_card_view, social_flips,
        social_likes, subscribe, swipe, system_notification, tap, tap_action, tap_adds, tap_create,
        tap_edit, tap_fast_section_switcher, tap_flip, tap_followers, tap_invite_contributor,
        tap_item_overflow, tap_likes, tap_magazines, tap_report, tap_share, tap_show_less, tap_storyboards, tap_view_on_web,
        toggle_off, toggle_on, unfavorite, unlike, unsubscribe, use_preloaded_data, viewed
    }

    enum class EventCategory {
        ad, alert, app, branch_firstlaunch, email, firstlaunch, general, item, magazine, profile,
        push_message, search, section, social, toc, user_comm, widget
    }

    enum class CommonEventData {
        accept, ad_campaign, ad_group, ad_id, ad_type, display_style, event_url, filter, flip_count,
        franchise_id, franchise_type, imp_event, imp_type, item_density_override, item_id,
        item_partner_id, item_type, item_why, layout_time_spent, line_item_id, magazine_category,
        magazine_id, magazine_list, magazine_name, magazine_settings, magazine_type, method,
        nav_from, num_items, number_items, order_id, page_num, partner_id, paywall, phantom_follow,
        piped, preroll_ad, promoted, refer_url, referring_section_id, search_term, section_id,
        server_properties, source, success, tap_count, target_id, time_spent, top_result_offered,
        top_result_selected, tracker_token, type, url, view_count
    }

    enum class MethodEventData {
        anonymous_user, cover, displayed_favorites_full_alert, existing_user, favorites_full,
        home_carousel, magazine_view, new_user, overflow_menu, personalize, unknown
    }

    enum class EventDataType {
        add_to_home, adjust_deep_link, branch_deep_link, category_selector, change_cover,
        clear_view_history, clear_view_history_confirmed, connect, create_account, delete, dialog,
        direct_response, discovery_module, dynamic_home_feed_hidden_section_viewed,
        dynamic_home_feed_hide_forever_alert, dynamic_home_feed_hide_forever_confirm,
        dynamic_home_feed_sheet, dynamic_home_feed_unhide, edit_privacy, edit_sources,
        edit_title_description, flint, gam, gps_prompt_location_services, gps_prompt_soft,
        gps_prompt_system, gps_reprompt, home_tab, local_category_selector, ngl_opt_in_settings,
        notification_activity, notification_content, notification_conversations,
        notification_settings, paywall_indicator, pin_widget_to_home, private_mag, public_mag,
        reader_mode, recommended_follow, remove_from_home, report_ad, reset_data_and_settings,
        settings, tooltip
    }

    enum class TargetId { accept, briefing, email, flipboard, play_store, pull_down }

    enum class PrerollReason {
        dont_show_ad, duration_threshold, failed_to_create_tag, first_video, frequency_cap,
        incompatible_app_version, invalid_feed_item, pre_roll_fetch_in_progress, show_ad
    }

    enum class ProductType { android, briefing_plus, notification }

    enum class DisplayStyle { snackbar, story_roundup }

    enum class ItemType { history_profile_tab_tooltip, history_tooltip, like_feedback_snackbar, toxic_warning_dialog }

    enum class Filter { search_history }

    enum class EventDataMethod { with_caption, without_caption }

    enum class PlaybackStartMethodData { auto_next_countdown, auto_next_manual, manual_next, manual_previous }

    /** Playback progress reported by quarter; the position is the quarter (0 = start, 4 = end). */
    enum class QuartileEventData { start, first_quartile, midpoint, third_quartile, complete }
}
