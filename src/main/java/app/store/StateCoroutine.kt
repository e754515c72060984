package app.store

import android.app.Activity
import app.store.b_2
import fc.e0_2
import fc.u_2
import fc.v_2
import fc.x_2
import ic.q_2
import ic.r_2
import ic.t_2
import java.util.concurrent.atomic.AtomicInteger
import k1.g0
import v0.d0_2
import v0.n0_2
import v0.o0_2
import v0.p0_2
import v0.w0
import v0.x0_2
import wb.p_2

/**
 * A suspend lambda with five bodies, chosen by caseIndex, which each constructor fixes. label is
 * the resume point. data, ownerRef and extraRef hold captured values and the locals that must
 * survive a suspension.
 */
class StateCoroutine : qb.h_2, p_2 {
  @JvmField var label: Int = 0
  @JvmField val caseIndex: Int
  @JvmField var data: Any? = null
  @JvmField var ownerRef: Any? = null
  @JvmField val extraRef: Any?

  constructor(store: d0_2?, completion: ob.c_2?) : super(2, completion) {
    caseIndex = 3
    extraRef = store
  }

  constructor(source: n8.b_2?, key: z0.d_2?, value: Long?, completion: ob.c_2?) : super(2, completion) {
    caseIndex = 2
    data = source
    ownerRef = key
    extraRef = value
  }

  constructor(ownerA: Any?, extraA: Any?, completion: ob.c_2?, index: Int) : super(2, completion) {
    caseIndex = index
    ownerRef = ownerA
    extraRef = extraA
  }

  constructor(store: d0_2?, block: p_2?, completion: ob.c_2?) : super(2, completion) {
    caseIndex = 4
    ownerRef = store
    extraRef = block
  }

  override fun e(o1: Any?, o2: Any?): Any? {
    return (j(o1, o2 as ob.c_2?) as StateCoroutine).n(kb.j_2.a)
  }

  /**
   * Each invocation gets a fresh instance that copies the captured references. Cases 0, 1, 3 and 4
   * keep the argument in data. Case 2 ignores it.
   */
  override fun j(g1: Any?, completion: ob.c_2?): ob.c_2 {
    return when (caseIndex) {
      0, 1 -> StateCoroutine(ownerRef, extraRef, completion, caseIndex).also {
        it.data = g1
      }
      2 -> StateCoroutine(data as n8.b_2?, ownerRef as z0.d_2?, extraRef as Long?, completion)
      3 -> StateCoroutine(extraRef as d0_2?, completion).also {
        it.data = g1
      }
      else -> StateCoroutine(ownerRef as d0_2?, extraRef as p_2?, completion).also {
        it.data = g1
      }
    }
  }

  /**
   * In every case, label 0 runs from the start and higher labels resume after a suspension. Any
   * label the case does not expect reports "resume before invoke" and yields null.
   */
  override fun n(o1: Any?): Any? {
    return when (caseIndex) {
      0 -> {
        val owner = ownerRef as b_2
        val state = label
        if (state != 0) {
          if (state != 1) {
            a3.e_2.p("call to 'resume' before 'invoke' with coroutine")
            return null
          }
          com.bumptech.glide.c_2.x(o1)
        } else {
          com.bumptech.glide.c_2.x(o1)
          val producer = data as hc.p_2
          val listener = d4.i(0, producer)
          (owner.b as e4.a_2).a(extraRef as Activity, d2.a_2(1), listener)
          val onClose = androidx.fragment.app.p_2(owner, 1, listener)
          label = 1
          val outcome = hc.j_2.b(producer, onClose, this)
          if (outcome === pb.a_2.COROUTINE_SUSPENDED) {
            return pb.a_2.COROUTINE_SUSPENDED
          }
        }
        kb.j_2.a
      }
      1 -> {
        val state = label
        var unitOrNull: Any? = kb.j_2.a
        if (state != 0) {
          if (state == 1) {
            com.bumptech.glide.c_2.x(o1)
          } else {
            a3.e_2.p("call to 'resume' before 'invoke' with coroutine")
            unitOrNull = null
          }
        } else {
          com.bumptech.glide.c_2.x(o1)
          val scope = data as u_2
          val flow = ownerRef as ic.e_2
          val operator = extraRef as jc.b_2
          val context = operator.a
          val requested = operator.b
          // A requested capacity of -3 is passed on as -2. Every other value is passed through
          // unchanged.
          val capacity = if (requested == -3) -2 else requested
          val overflow = operator.c
          val block = b4.b_2(operator, null, 1)
          val channel = hc.j_2.a(capacity, overflow, 4)
          val combined = x_2.b(scope.b(), context, true)
          val dispatcher = e0_2.a
          // add the default dispatcher when no interceptor is present
          val finalContext = if (combined !== dispatcher && combined.u(ob.d_2.a) == null) combined.e(dispatcher) else combined
          val producer = hc.p_2(finalContext, channel)
          // The producer is started before the flow is collected into it, so it is already running
          // when values arrive.
          producer.Y(v_2.ATOMIC, producer, block)
          // label is set before the suspending call, so a resume continues at state 1 and does not
          // rerun setup.
          label = 1
          val outcome = r_2.b(flow, producer, true, this)
          if (outcome === pb.a_2.COROUTINE_SUSPENDED) {
            unitOrNull = pb.a_2.COROUTINE_SUSPENDED
          }
        }
        unitOrNull
      }
      2 -> {
        var result = o1
        val state = label
        if (state != 0) {
          if (state == 1) {
            com.bumptech.glide.c_2.x(result)
          } else {
            a3.e_2.p("call to 'resume' before 'invoke' with coroutine")
            result = null
          }
        } else {
          com.bumptech.glide.c_2.x(result)
          val store = (data as n8.b_2).c
          val m_ = ja.m_2(ownerRef as z0.d_2, extraRef as Long?, null, 1)
          label = 1
          result = wc.d_2.i(store, m_, this)
        }
        result
      }
      3 -> {
        val store = extraRef as d0_2
        val state = label
        val unit = kb.j_2.a
        val suspended = pb.a_2.COROUTINE_SUSPENDED
        var result = o1
        val current: w0
        val collector: ic.e_2
        // Labels 0 to 2 fall through to the shared tail. Label 3 means the final collection has
        // already finished.
        if (state != 0 && state != 1 && state != 2) {
          if (state == 3) {
            com.bumptech.glide.c_2.x(result)
            return unit
          }
          a3.e_2.p("call to 'resume' before 'invoke' with coroutine")
          return null
        }
        if (state == 2) {
          current = ownerRef as v0.e_2
          collector = data as ic.e_2
          com.bumptech.glide.c_2.x(result)
        } else {
          if (state == 1) {
            collector = data as ic.e_2
            com.bumptech.glide.c_2.x(result)
          } else {
            com.bumptech.glide.c_2.x(result)
            collector = data as ic.e_2
            // The collector is kept in data so it is still available after a suspension at label
            // 1.
            data = collector
            label = 1
            val read = x_2.n(store.d.b(), v0.o(store, null, 2), this)
            if (read === suspended) {
              return suspended
            }
            result = read
          }
          current = result as w0
          // A state that carries a value emits it downstream before the update stream is
          // subscribed.
          if (current is v0.e_2) {
            val value = current.b
            data = collector
            ownerRef = current
            label = 2
            if (collector.g(value, this) === suspended) {
              return suspended
            }
          } else {
            // Other state kinds end here: x0_2 is reported as a failed check, p0_2 rethrows its
            // stored error, and n0_2 finishes without emitting.
            if (current is x0_2) {
              a3.e_2.p("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
              return null
            }
            if (current is p0_2) {
              throw current.b
            }
            if (current is n0_2) {
              return unit
            }
          }
        }
        // The update stream is chained from firstStep, through stepFilter, then a check against
        // the state just read, then a mapping, with a completion hook on the store.
        val stateSource = store.i.a as q_2
        val firstStep = v0.o(store, null, 0)
        val started = e6.a_2(firstStep, stateSource, 18, false)
        val stepFilter = v0.p_2(2, null)
        val filtered = e6.a_2(started, stepFilter, 20, false)
        val stepCheck = ja.k_2(current, null, 2)
        val checked = e6.a_2(filtered, stepCheck, 19, false)
        val mapped = g0(24, checked)
        val onCompletion = v0.q_2(store, null)
        val flow = ic.i(mapped, onCompletion)
        // Spilled references are cleared before the final suspension so they are not held while
        // collecting.
        data = null
        ownerRef = null
        label = 3
        // A t_2 collector rethrows its stored error instead of collecting.
        if (collector is t_2) {
          throw collector.a
        }
        val outcome = flow.y(collector, this)
        if (outcome !== suspended) unit else suspended
      }
      else -> {
        val store = ownerRef as d0_2
        val state = label
        if (state != 0) {
          if (state == 1) {
            com.bumptech.glide.c_2.x(o1)
            return o1
          }
          a3.e_2.p("call to 'resume' before 'invoke' with coroutine")
        } else {
          com.bumptech.glide.c_2.x(o1)
          val scope = data as u_2
          // The deferred is completed by the consumer and carries the block's result back to this
          // caller.
          val deferred = fc.m_2(true)
          deferred.H(null)
          val snapshot = store.i.j()
          val message = o0_2(extraRef as p_2, deferred, snapshot, scope.b())
          val actor = store.m
          val sendResult = (actor.d as hc.c_2).j(message)
          // A closed channel rethrows its close cause, or a closed-normally error when there is no
          // cause.
          if (sendResult is hc.h_2) {
            val cause = sendResult.a
            throw cause ?: hc.m_2("Channel was closed normally")
          }
          // An hc.i result falls through to "Check failed.".
          if (sendResult !is hc.i) {
            // start the consumer only for the first pending message
            if (((actor.e as v0.a_2).a as AtomicInteger).getAndIncrement() == 0) {
              x_2.g(actor.b as u_2, b4.b_2(actor, null, 9))
            }
            label = 1
            // Suspends until the deferred completes. Resuming at label 1 returns its value.
            return deferred.W(this)
          }
          a3.e_2.p("Check failed.")
        }
        null
      }
    }
  }
}
