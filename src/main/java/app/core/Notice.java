/*
 * Immutable notice made of text fields, links, two flags and an optional icon. The flags
 * constructor decodes a bitmask into the two booleans and the icon, then delegates to the full
 * constructor.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class Notice {

  public final String title;
  public final String subtitle;
  public final String summary;
  public final String body;
  public final List<ActivityAction> links;
  public final boolean dismissible;
  public final boolean highlighted;
  public final Function1<Context, Object> icon;

  public Notice(
      String title,
      String subtitle,
      String summary,
      String body,
      List<ActivityAction> links,
      Function1<Context, Object> icon,
      int flags) {
    // Bit 0x20 clears dismissible, 0x40 clears highlighted and 0x80 drops the icon; all other bits
    // are ignored. Example: flags 0xA0 gives dismissible false, highlighted true and a null icon.
    this(
        title,
        subtitle,
        summary,
        body,
        links,
        ((flags & 0x20) == 0),
        ((flags & 0x40) == 0),
        ((flags & 0x80) != 0) ? null : icon);
  }

  public Notice(
      String title,
      String subtitle,
      String summary,
      String body,
      List<ActivityAction> links,
      boolean dismissible,
      boolean highlighted,
      Function1<Context, Object> icon) {
    // Only body and links are passed to Intrinsics.checkNotNullParameter; title, subtitle, summary and icon are stored as
    // given.
    Intrinsics.checkNotNullParameter(body, "text");
    Intrinsics.checkNotNullParameter(links, "links");
    this.title = title;
    this.subtitle = subtitle;
    this.summary = summary;
    this.body = body;
    this.links = links;
    this.dismissible = dismissible;
    this.highlighted = highlighted;
    this.icon = icon;
  }
}
