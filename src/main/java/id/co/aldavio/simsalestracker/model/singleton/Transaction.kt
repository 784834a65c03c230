package id.co.aldavio.simsalestracker.model.singleton

/**
 * The assignment's "transaction" object; none of its fields is read.
 */
class Transaction
