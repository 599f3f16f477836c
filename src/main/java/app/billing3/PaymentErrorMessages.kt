/*
 * Turns the error map from a cancellation response into a Russian message for the user.
 * parseCancellationError converts the "error" entry to text and passes it through
 * StringUtils.extractJson. It parses the result as JSON and reads cancellation_details.reason.
 * Known reason codes map to fixed messages, and an unknown code produces a generic message that
 * includes the code. For example, if extractJson yields
 * {"cancellation_details":{"reason":"card_expired"}}, the result is the expired-card message.
 */
package app.billing3

import org.json.JSONObject
import utils.StringUtils

class PaymentErrorMessages {
    private val httpCodeLow = 299
    private val httpCodeHigh = 300

    /**
     * To Handle Cancellation Error Response
     */
    fun parseCancellationError(errorResponse: Map<*, *>): String {
        // A missing "error" entry, unparsable JSON, or a missing cancellation_details or reason
        // key all throw, and the catch below handles every one of them.
        try {
            // A missing "error" key gives the text "null" here rather than failing immediately.
            val errorJsonString = StringUtils.extractJson(errorResponse["error"].toString())
            val errorJson = JSONObject(errorJsonString)
            val cancelDetailsJson = errorJson.getJSONObject("cancellation_details")
            val reasonCode = cancelDetailsJson.getString("reason")

            // Map the reason codes to user-friendly messages (Including recommendations)
            return when (reasonCode) {
                "3d_secure_failed" -> "Ошибка проверки 3D Secure. Пожалуйста, проверьте данные вашей карты и попробуйте снова."
                "call_issuer" -> "Отказано банком. Пожалуйста, свяжитесь с вашим банком для решения этой проблемы."
                "canceled_by_merchant" -> "Транзакция была отменена продавцом."
                "card_expired" -> "Срок действия Вашей карты истёк. Пожалуйста, обновите информацию о карте."
                "country_forbidden" -> "Эта транзакция не разрешена в вашей стране."
                "deal_expired" -> "Сделка истекла. Пожалуйста, обратитесь к продавцу для дополнительной информации."
                "expired_on_capture" -> "Транзакция истекла при списании средств."
                "expired_on_confirmation" -> "Транзакция истекла при подтверждении."
                "fraud_suspected" -> "Подозрение на мошенничество. Пожалуйста, свяжитесь с поддержкой."
                "general_decline" -> "Общий отказ. Попробуйте другую карту или свяжитесь с банком."
                "identification_required" -> "Требуется идентификация. Пожалуйста, предоставьте дополнительные данные."
                "insufficient_funds" -> "Недостаточно средств на счете. Пополните счет и повторите попытку."
                "internal_timeout" -> "Внутренний тайм-аут. Пожалуйста, попробуйте позже."
                "invalid_card_number" -> "Неверный номер карты. Пожалуйста, проверьте данные и попробуйте еще раз."
                "invalid_csc" -> "Неверный код CVV/CVC. Пожалуйста, проверьте данные и попробуйте еще раз."
                "issuer_unavailable" -> "Банк-эмитент недоступен. Попробуйте позже или свяжитесь с банком."
                "payment_method_limit_exceeded" -> "Превышен лимит на способ оплаты. Выберите другой способ."
                "payment_method_restricted" -> "Способ оплаты ограничен. Пожалуйста, выберите другой."
                "permission_revoked" -> "Разрешение отозвано. Пожалуйста, обратитесь к администратору."
                "unsupported_mobile_operator" -> "Неподдерживаемый оператор мобильной связи."
                else -> "Произошла неизвестная ошибка $reasonCode. Пожалуйста, свяжитесь со службой поддержки."
            }
        } catch (e: Exception) {
            // No reason code could be read, so unlike the else branch this message names none.
            return "Произошла неизвестная ошибка. Пожалуйста, свяжитесь со службой поддержки."
        }
    }

    companion object
}
