package com.mf4.validate

/** Severidade de uma obstrucao: erros violam a conformidade, avisos sao benignos. */
sealed trait Severity
object Severity {
  /** Conformidade violada - arquivo danificado ou ilegivel. */
  case object Error extends Severity
  /** Desvio benigno - arquivo valido mas algo esta fora do padrao. */
  case object Warning extends Severity
}

/** Uma unica obstrucao. `code` e estavel (para testes e agregacao); `message`
  * descreve no detalhe; `blockAddress` quando a obstrucao esta num bloco
  * especifico.
  */
final case class ValidationIssue(
    code: String,
    severity: Severity,
    message: String,
    blockAddress: Option[Long] = None) {
  override def toString: String = {
    // For an address of 4096 this prints " @0x1000" with no zero padding; a negative Long prints
    // as its two's-complement hex, and no address adds nothing.
    val at = blockAddress.map(a => s" @0x${a.toHexString}").getOrElse("")
    s"[$severity] $code: $message$at"
  }
}

/** Agrega ValidationIssues. `isValid` considera apenas erros - avisos
  * sao informativos. `issues` preserva a ordem de entrada.
  */
final case class ValidationReport(issues: Seq[ValidationIssue]) {
  def errors: Seq[ValidationIssue]   = issues.filter(_.severity == Severity.Error)
  def warnings: Seq[ValidationIssue] = issues.filter(_.severity == Severity.Warning)
  def isValid: Boolean               = errors.isEmpty
  /**
   * A report holding only warnings is valid but not clean, so isClean implies isValid, never the
   * reverse.
   */
  def isClean: Boolean               = issues.isEmpty
  /**
   * Duplicate codes collapse, and input order is lost.
   */
  def codes: Set[String]             = issues.map(_.code).toSet
  def hasCode(code: String): Boolean = issues.exists(_.code == code)

  override def toString: String =
    if (issues.isEmpty) "ValidationReport(clean)"
    else s"ValidationReport:\n${issues.map(issue => s"  $issue").mkString("\n")}"
}

object ValidationReport {
  val clean: ValidationReport = ValidationReport(Nil)
}
