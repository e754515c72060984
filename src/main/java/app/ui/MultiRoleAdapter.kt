package app.ui

import android.media.AudioAttributes
import android.os.Build
import android.os.SystemClock
import android.view.MenuItem
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.f1_2
import androidx.lifecycle.w0
import androidx.transition.v1_2
import app.ui.o0_2
import app.ui.q0_2
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Objects
import java.util.Optional
import java.util.concurrent.TimeUnit
import l.q2_2
import l.x1_2

/**
 * kind, set by the constructor, selects which interface role is live and what payload must hold. A
 * method called under a different kind fails on its cast.
 */
class MultiRoleAdapter : k.j_2, ic.d_2, io.flutter.plugin.editing.a_2, x1_2, l.m_2, c3.j_2, k5.a_2, qd.g_2,
  qd.m_2, t9.y_2 {

  @JvmField val kind: Int
  @JvmField var payload: Any? = null

  constructor(source: k1.c_2?) {
    kind = 7
    val builder = AudioAttributes.Builder().setContentType(0).setFlags(0).setUsage(1)
    val sdk = Build.VERSION.SDK_INT
    // The extra builder calls run only from SDK 29 and SDK 32 upward. Older devices get only
    // content type, flags and usage.
    if (sdk >= 29) {
      io.flutter.plugin.platform.q_2.k(builder)
    }
    if (sdk >= 32) {
      a2.n_2.k(builder)
      a2.n_2.e(builder)
    }
    payload = builder.build()
  }

  /**
   * flag is not used, so payload stays null.
   */
  constructor(kind: Int, flag: Boolean) {
    this.kind = kind
  }

  constructor(kind: Int, value: Any?) {
    this.kind = kind
    this.payload = value
  }

  constructor(count: Int, duration: Long, unit: TimeUnit) {
    this.kind = 14
    payload = sc.m_2(rc.d_2.h, count, duration, unit)
  }

  constructor(kind: Int) {
    this.kind = kind
    payload = when (kind) {
      23 -> LinkedHashSet<Any?>()
      28 -> Any()
      else -> n1.r_2()
    }
  }

  constructor(block: wb.p_2?) {
    kind = 3
    payload = block
  }

  constructor(gson: f9.f_2?, adapter: f9.t_2?) {
    kind = 21
    payload = adapter
  }

  override fun o(menu: k.l_2?) {
    if (kind == 0) {
      val actionBar = payload as q0_2
      val closing = actionBar.a.a.o()
      val callback = actionBar.b
      // When the panel is closing it is reported closed. Otherwise it is reported opened only if
      // onPreparePanel accepts the menu.
      if (closing) {
        callback.onPanelClosed(108, menu)
      } else if (callback.onPreparePanel(0, null, menu)) {
        callback.onMenuOpened(108, menu)
      }
    } else {
      (payload as ActionMenuView).v?.o(menu)
    }
  }

  override fun h(menu: k.l_2?, item: MenuItem?): Boolean {
    return when (kind) {
      0 -> false
      else -> {
        val listener = (payload as ActionMenuView).A
        var handled = false
        if (listener != null) {
          val toolbar = (listener as MultiRoleAdapter).payload as Toolbar
          // The toolbar's own handler gets the item first. The item listener is tried only if that
          // handler declines, and the result is false when there is no listener.
          val consumed = if (toolbar.G.a(item)) {
            true
          } else {
            val itemListener: q2_2? = toolbar.I
            if (itemListener != null) (itemListener as o0_2).a.b.onMenuItemSelected(0, item) else false
          }
          if (consumed) {
            handled = true
          }
        }
        handled
      }
    }
  }

  /**
   * Drops every callback posted with this menu as its token.
   */
  override fun d(menu: k.l_2?, item: MenuItem?) {
    (payload as k.f_2).f.removeCallbacksAndMessages(menu)
  }

  override fun a(menu: k.l_2?, menuItem: k.n_2?) {
    val content = payload as k.f_2
    val handler = content.f
    // All pending callbacks are dropped, then the menu is found by identity. A menu that is not in
    // the list posts nothing.
    handler.removeCallbacksAndMessages(null)
    val infos = content.h
    val size = infos.size
    var index = 0
    while (true) {
      if (index >= size) {
        index = -1
        break
      }
      if (menu === (infos[index] as k.e_2).b) {
        break
      }
      index++
    }
    if (index == -1) {
      return
    }
    index++
    val next: k.e_2? = if (index < infos.size) infos[index] as k.e_2 else null
    // Runs 200 ms later with the following entry, tokened by the menu so d can cancel it. For the
    // last of 3 entries (index 2), next is null.
    handler.postAtTime(f1_2(this, next, menuItem, menu, 1), menu, SystemClock.uptimeMillis() + 200L)
  }

  override fun c() {
    val holder = payload as t9.z_2
    // The view is hidden and the renderer is detached before the reference is cleared.
    holder.a.setAlpha(0.0f)
    val renderer = holder.b
    if (renderer != null) {
      renderer.g(holder.d)
    }
    holder.b = null
  }

  override fun f() {
    val holder = payload as t9.z_2
    val renderer = holder.b
    if (renderer != null) {
      renderer.a(holder.d)
    }
  }

  override fun n(renderer: io.flutter.embedding.engine.renderer.k_2?) {
    val holder = payload as t9.z_2
    val current = holder.b
    // A renderer already attached is detached before the new one is stored.
    if (current != null) {
      current.g(holder.d)
    }
    holder.b = renderer
  }

  override fun onFailure(call: qd.d_2?, error: Throwable?) {
    (payload as fc.h_2).i(kb.f_2(error))
  }

  override fun onResponse(call: qd.d_2?, response: qd.q0_2) {
    val successful = response.a.d()
    val continuation = payload as fc.h_2
    // A successful response resumes with its body. Any other response resumes with an exception
    // built from it.
    if (successful) {
      continuation.i(response.b)
      return
    }
    val failure = androidx.fragment.app.j0(response)
    continuation.i(kb.f_2(failure))
  }

  companion object {
    @JvmStatic
    fun build(source: m6.a_2): u1.b_2 {
      n0.a_2(4)
      HashMap<Any?, Any?>()
      throw NullPointerException()
    }
  }

  override fun y(downstream: ic.e_2?, c_: ob.c_2?): Any? {
    return when (kind) {
      3 -> {
        var frame: ic.a_2? = null
        // A passed frame is reused only when its top flag bit is set. Clearing that bit claims the
        // frame, and any other case gets a new frame.
        if (c_ is ic.a_2) {
          val flags = c_.g
          if ((flags and Int.MIN_VALUE) != 0) {
            c_.g = flags - Int.MIN_VALUE
            frame = c_
          }
        }
        if (frame == null) {
          frame = ic.a_2(this, c_)
        }
        val result = frame.e
        val state = frame.g
        val unit = kb.j_2.a
        val frameCollector: qb.c_2
        if (state != 0) {
          if (state != 1) {
            a3.e_2.p("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          frameCollector = frame.d
          try {
            com.bumptech.glide.c_2.x(result)
          } catch (error: Throwable) {
            frameCollector.o()
            throw error
          }
        } else {
          com.bumptech.glide.c_2.x(result)
          // The wrapping collector is released with o() both on completion and when the block
          // throws.
          val safeCollector = jc.h_2(downstream, Objects.requireNonNull(frame.b))
          val outcome = try {
            frame.d = safeCollector
            frame.g = 1
            (payload as wb.p_2).e(safeCollector, frame)
          } catch (error: Throwable) {
            safeCollector.o()
            throw error
          }
          if (outcome === pb.a_2.COROUTINE_SUSPENDED) {
            return pb.a_2.COROUTINE_SUSPENDED
          }
          frameCollector = safeCollector
        }
        frameCollector.o()
        unit
      }
      else -> {
        // Any result that did not suspend is turned into Unit.
        val outcome = (payload as ic.d_2).y(ja.x_2(downstream, 0), c_)
        if (outcome !== pb.a_2.COROUTINE_SUSPENDED) kb.j_2.a else outcome
      }
    }
  }

  override fun b(o: Any?): Any? {
    return when (kind) {
      17 -> {
        val body = o as oc.d0_2
        Optional.ofNullable((payload as qd.m_2).b(body))
      }
      else -> {
        val body = o as oc.d0_2
        var reader = body.a
        // The reader is cached on the body so later reads reuse it. Its charset comes from the
        // content type, falling back to the default.
        if (reader == null) {
          reader = oc.b0_2(body.e(), body.d()?.a(ec.a_2.a) ?: ec.a_2.a)
          body.a = reader
        }
        val jsonReader = m9.a_2(reader)
        jsonReader.o = 2
        try {
          val result = (payload as f9.t_2).read(jsonReader)
          // A token left over after the value makes the read fail instead of silently ignoring
          // trailing data.
          if (jsonReader.S() != 10) {
            throw f9.l_2("JSON document was not fully consumed.")
          }
          result
        } finally {
          // The body is closed whether the read succeeds or throws.
          body.close()
        }
      }
    }
  }

  fun shift(date: u7.d_2?): u7.d_2? {
    // j_2 values are returned unchanged. Any other value is offset by the negated g().
    if (date is u7.j_2) {
      return date
    }
    return u7.b_2(-(payload as u7.i).g(), date)
  }

  override fun v(bs: ByteArray?, offset: Int, length: Int, options: c3.i?, output: n1.f_2?) {
    val parsable = payload as n1.r_2
    // The limit is offset + length and the position is offset, so only that slice is parsed.
    parsable.G(bs, offset + length)
    parsable.I(offset)
    val cues = ArrayList<m1.b_2>()
    while (parsable.a() > 0) {
      n1.a_2.b("Incomplete Mp4Webvtt Top Level box header found.", parsable.a() >= 8)
      // remaining starts as the box size, and the type is read next. With an unknown type and a
      // size of 24, 8 header bytes are subtracted and the other 16 are skipped.
      var remaining = parsable.j()
      if (parsable.j() == 1987343459) {
        remaining -= 8
        var text: CharSequence? = null
        var builder: m1.a_2? = null
        while (remaining > 0) {
          n1.a_2.b("Incomplete vtt cue box header found.", remaining >= 8)
          val boxSize = parsable.j()
          val boxType = parsable.j()
          remaining -= 8
          // A nested box of size 20 leaves 12 content bytes, which are decoded as UTF-8.
          val contentSize = boxSize - 8
          val bytes = parsable.a
          val position = parsable.b
          // static field read; value unused
          n1.z_2.a
          val content = String(bytes, position, contentSize, StandardCharsets.UTF_8)
          parsable.J(contentSize)
          remaining -= contentSize
          if (boxType == 1937011815) {
            val info = l3.g_2()
            l3.h_2.e(content, info)
            builder = info.a()
            continue
          }
          if (boxType == 1885436268) {
            text = l3.h_2.f(null, content.trim { it <= ' ' }, Collections.EMPTY_LIST)
          }
        }
        // A cue box with no text box still produces a cue, with empty text.
        if (text == null) {
          text = ""
        }
        val cue: m1.b_2
        // Settings from a settings box are kept when present. Otherwise a default builder carries
        // the text.
        if (builder != null) {
          builder.a = text
          builder.b = null
          cue = builder.a()
        } else {
          // static field read; value unused
          l3.h_2.a
          val info = l3.g_2()
          info.c = text
          cue = info.a().a()
        }
        cues.add(cue)
        continue
      }
      remaining -= 8
      parsable.J(remaining)
    }
    output!!.accept(c3.a_2(-9223372036854775807L, -9223372036854775807L, cues))
  }

  override fun j(): Any? {
    val holder = payload as v1_2
    return p4.i(holder.c as j5.g_2, holder.d as w0)
  }

  fun reportAudioSinkError(error: Exception?) {
    n1.a_2.n("MediaCodecAudioRenderer", "Audio sink error", error)
    val dispatcher = (payload as t1.a0_2).R0
    val handler = dispatcher.a
    // Without a handler the error is logged but not dispatched.
    if (handler != null) {
      handler.post(t1.h_2(dispatcher, error, 5))
    }
  }

  fun setFailure(error: Exception?) {
    val future = payload as m8.i
    val failure = u.c_2(error)
    // The failure is set only if the future has no result yet. Listeners run only when that set
    // succeeds.
    if (u.h_2.f.f(future, null, failure)) {
      u.h_2.c(future)
    }
  }
}
