/*
 * Builds a space-separated string of "@name " mentions for an item: the author first, then each
 * section-link username in order. A set filters out duplicates and the user's own Twitter screen
 * name. The result ends with a space, or is empty when there are no names.
 */
package app.ads2;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.HashSet;
import java.util.Set;

import app.util.StringFormatter;

public class MentionBuilder {
    public static String buildMentions(FeedItem item) {
        Set<String> usernamesSeen = new HashSet<>();
        Account twitterAccount = FlipboardManager.getFlipboardManager()
                .getCurrentUser().findAccountByService("twitter");
        if (twitterAccount != null) {
            // Seeding the set with the user's own screen name keeps the user from mentioning
            // themselves.
            usernamesSeen.add(twitterAccount.getScreenname());
        }

        StringBuilder mentions = new StringBuilder();
        if (item.getAuthorUsername() != null) {
            String authorUsername = item.getAuthorUsername();
            // Set.add returns false for a name already present, so each name appears once: author
            // "a" with links "b" and "a" gives "@a @b ".
            if (usernamesSeen.add(authorUsername)) {
                mentions.append(StringFormatter.format("@%s ", authorUsername));
            }
        }

        if (item.getSectionLinks() != null) {
            for (FeedSectionLink link : item.getSectionLinks()) {
                String username = link.username;
                if (username != null && usernamesSeen.add(username)) {
                    mentions.append(StringFormatter.format("@%s ", username));
                }
            }
        }

        return mentions.toString();
    }
}
