/*
 * Translates Chinese marketplace labels into Russian and tidies model-translated text. lookup
 * normalizes the input, tries the fixed table, then a colon-stripped retry, then two whole-string
 * patterns for repeat-purchase counts, and returns null when nothing fits. polish applies an
 * ordered list of phrase substitutions to a model result, each as a whole-word, case-insensitive
 * match. The table and patterns are built once with the object and are only read afterwards.
 */
package kz.lormerel.sloi.translation

object MarketplaceGlossary {
    /**
     * Keys must already be in normalized form, because lookup queries only with normalized text.
     * Several keys share one translation, such as the POE and PoE spellings.
     */
    private val exact = mapOf(
        "推荐" to "Для вас",
        "最快明天达" to "Уже завтра",
        "政府补贴" to "Госсубсидии",
        "家装" to "Для дома",
        "百货" to "Товары",
        "拼小圈" to "Круг друзей",
        "免费" to "Бесплатно",
        "首页" to "Главная",
        "直播" to "Эфиры",
        "聊天" to "Чаты",
        "个人中心" to "Профиль",
        "搜索" to "Поиск",
        "限时秒杀" to "Срочная скидка",
        "潮流好价" to "Выгодные цены",
        "免费领礼物" to "Подарок",
        "充值中心" to "Пополнить",
        "其他" to "Ещё",
        "百亿补贴" to "Субсидия",
        "官方补贴" to "Скидка платформы",
        "明天达" to "Доставка завтра",
        "后天达" to "Доставка послезавтра",
        "旗舰店" to "Официальный магазин",
        "店铺" to "Магазин",
        "收藏" to "Избранное",
        "客服" to "Поддержка",
        "优惠" to "Скидки",
        "券后" to "С купоном",
        "包邮" to "Бесплатная доставка",
        "退货包运费" to "Доставка возврата включена",
        "已选" to "Выбрано",
        "提交订单" to "Оформить заказ",
        "拼单" to "Купить вместе",
        "直接拼成" to "Присоединиться",
        "无需等待" to "Без ожидания",
        "立即购买" to "Купить сейчас",
        "商品详情" to "О товаре",
        "商品" to "Товар",
        "型号" to "Модель",
        "款式" to "Вариант",
        "服务" to "Сервис",
        "免费服务" to "Бесплатные услуги",
        "评价" to "Отзывы",
        "商品评价" to "Отзывы о товаре",
        "详情" to "Подробнее",
        "参数" to "Характеристики",
        "规格" to "Параметры",
        "数量" to "Количество",
        "颜色" to "Цвет",
        "尺寸" to "Размер",
        "价格" to "Цена",
        "原价" to "Исходная цена",
        "现价" to "Текущая цена",
        "单价" to "Цена за штуку",
        "总价" to "Общая цена",
        "合计" to "Итого",
        "实付" to "Оплачено",
        "应付" to "К оплате",
        "已售" to "Продано",
        "销量" to "Продажи",
        "库存" to "Остаток",
        "运费" to "Стоимость доставки",
        "免运费" to "Бесплатная доставка",
        "订单" to "Заказы",
        "我的订单" to "Мои заказы",
        "全部订单" to "Все заказы",
        "订单详情" to "Детали заказа",
        "订单编号" to "Номер заказа",
        "待付款" to "Ждёт оплаты",
        "待发货" to "Ждёт отправки",
        "待收货" to "Ждёт получения",
        "待评价" to "Ждёт отзыва",
        "退款" to "Возврат денег",
        "退货" to "Возврат товара",
        "售后服务" to "Сервис после покупки",
        "物流" to "Доставка",
        "查看物流" to "Отследить посылку",
        "物流详情" to "Данные доставки",
        "快递单号" to "Трек-номер",
        "运单号" to "Трек-номер",
        "复制" to "Копировать",
        "收货地址" to "Адрес доставки",
        "确认收货" to "Подтвердить получение",
        "网口" to "Сетевой порт",
        "百兆网口" to "Порт 100 Мбит/с",
        "千兆网口" to "Гигабитный порт",
        "千兆交换机" to "Гигабитный коммутатор",
        "POE中继器" to "PoE-ретранслятор",
        "PoE中继器" to "PoE-ретранслятор",
        "防水POE中继器" to "Влагозащищённый PoE-ретранслятор",
        "防水PoE中继器" to "Влагозащищённый PoE-ретранслятор",
        "POE交换机" to "PoE-коммутатор",
        "PoE交换机" to "PoE-коммутатор",
        "全部评价" to "Все отзывы",
        "正品发票" to "Оригинал и чек",
        "看看好友的动态" to "Активность друзей",
        "回头客好店" to "Выбор постоянных клиентов"
    )

    fun lookup(source: String): String? {
        val key = normalize(source)
        exact[key]?.let { return it }
        // Labels ending with a colon are looked up without it and get it back.
        if (key.endsWith(':') || key.endsWith('：')) {
            // Example: "价格：" becomes the key "价格" and returns "Цена:". A full-width colon also
            // comes back as an ASCII colon. If the stripped key is missing, the result is null and
            // the count patterns are not tried.
            return exact[key.dropLast(1).trimEnd()]?.let { "$it:" }
        }
        // The whole key must match, so "35人参与回购" gives "Купили снова: 35 чел.". The count is
        // limited to one to nine digits.
        repeatPurchaseCount.matchEntire(key)?.let {
            return "Купили снова: ${it.groupValues[1]} чел."
        }
        // The key "回头客好店" is in the table, so getValue does not throw here.
        repeatCustomerBanner.matchEntire(key)?.let {
            return "${exact.getValue("回头客好店")} · Купили снова: ${it.groupValues[1]} чел."
        }
        return null
    }

    private val repeatPurchaseCount =
        Regex("([0-9]{1,9})\\s*人参与回购")
    private val repeatCustomerBanner =
        Regex("回头客好店\\s*(?:[·•・|｜:：]\\s*)?([0-9]{1,9})\\s*人参与回购")

    fun polish(modelResult: String): String {
        // Order matters: longer phrases come before the shorter ones they contain, so "waterproof
        // PoE repeater" is replaced whole. If the shorter entries ran first, they would split it
        // into "waterproof" and "PoE repeater".
        val replacements = listOf(
            "the day after tomorrow" to "послезавтра",
            "waterproof PoE repeater" to "влагозащищённый PoE-ретранслятор",
            "compatible with PoE switch" to "совместим с PoE-коммутатором",
            "PoE repeater" to "PoE-ретранслятор",
            "PoE extender" to "PoE-удлинитель",
            "PoE switch" to "PoE-коммутатор",
            "power over Ethernet" to "питание по Ethernet",
            "compatible with" to "совместим с",
            "original price" to "исходная цена",
            "LAN port" to "сетевой порт",
            "waterproof" to "влагозащищённый",
            "outdoor" to "уличный",
            "indoor" to "для помещений",
            "gigabit" to "гигабитный",
            "repeater" to "ретранслятор",
            "extender" to "удлинитель",
            "флагманского магазина" to "официального магазина",
            "флагманский магазин" to "официальный магазин",
            "групповая покупка" to "совместная покупка"
        )
        var polished = modelResult
        replacements.forEach { (source, replacement) ->
            polished = replacePreservingInitial(polished, source, replacement)
        }
        return polished.trim()
    }

    private fun replacePreservingInitial(
        value: String,
        source: String,
        replacement: String
    ): String {
        // The lookarounds reject a letter, digit, underscore or hyphen on either side, so
        // "repeaters" and "PoE-repeater" are left untouched. The phrase is escaped and matched
        // literally.
        val pattern = Regex(
            "(?<![\\p{L}\\p{N}_-])" + Regex.escape(source) +
                "(?![\\p{L}\\p{N}_-])",
            RegexOption.IGNORE_CASE
        )
        return value.replace(pattern) { match ->
            val precededBySentenceEnd = value.substring(0, match.range.first)
                .trimEnd()
                .lastOrNull()
                ?.let { it in ".!?·" } ?: true
            // Example: "Outdoor camera" becomes "Уличный camera", but "an Outdoor unit" becomes
            // "an уличный unit" because 'n' precedes it. A lowercase match at a sentence start
            // stays lowercase.
            val capitalizeSentenceStart = precededBySentenceEnd &&
                match.value.firstOrNull()?.isUpperCase() == true
            if (capitalizeSentenceStart) replacement.replaceFirstChar { it.uppercase() }
            else replacement
        }
    }

    /**
     * Collapses any run of spaces, tabs or newlines into one space, so " 价格 \n " becomes "价格".
     */
    internal fun normalize(value: String): String = value.trim().replace(Regex("\\s+"), " ")
}
