package com.mf4.bus

import com.mf4.model.MdfValue

/** A decoded bus signal: which message/signal it belongs to, the value and unit. */
final case class DecodedSignal(message: String, name: String, value: MdfValue, unit: String)
