/*
 * Shows each gas sensor's latest reading as one row of a RecyclerView list. updateData takes the
 * sensor list from the app's gashubData and asks the list to redraw. RecyclerView then calls
 * onCreateViewHolder to inflate a row and onBindViewHolder to fill it. Binding turns the sensor's
 * type code into a gas label and adds a unit, picked by the low two bits of settingChannel, to the
 * computed concentration. Seven alarm labels are shown or hidden from bits of stateChannel. The
 * app reference must be set, through the one-argument constructor or by assignment, before
 * updateData runs.
 */
package com.dormevio.bpps.ui.main

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.dormevio.bpps.BppsApp
import com.dormevio.bpps.GashubProcessor
import com.dormevio.bpps.R

/**
 * The no-argument primary constructor leaves app unset, so a caller using it must assign app
 * before calling updateData.
 */
class SensorListArrayAdapter() : RecyclerView.Adapter<SensorListArrayAdapter.ViewHolder>() {
    /**
     * Read only by updateData; reading it while unset throws UninitializedPropertyAccessException.
     */
    lateinit var app: BppsApp
    /**
     * Rows are drawn from this list by position; it starts empty, so the list shows nothing until
     * updateData finds hub data.
     */
    var items: ArrayList<GashubProcessor.HubData.SensorData> = arrayListOf()

    constructor(app: BppsApp) : this() {
        this.app = app
    }

    /**
     * Call this after new hub data arrives to refresh the list.
     */
    fun updateData() {
        // When gashubData is null the previous items stay in place, and the list is still redrawn
        // with them.
        app.gashubData?.let {
            items = it.sensorData
        }

        // Invalidates every row rather than single items, so each visible row is rebound through
        // onBindViewHolder.
        notifyDataSetChanged()
    }



    /**
     * Every row uses the same layout, so viewType is not consulted.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Passing parent lets the row get the right layout params, and attachToRoot is false
        // because RecyclerView attaches the row itself.
        return ViewHolder(inflater.inflate(R.layout.sensor_list_item, parent, false))
    }

    /**
     * Maps a sensor type code to its full gas label. Only codes 1 to 101 have labels; 0, negative
     * bytes and 102 to 127 keep the fallback set just below. For example, type 65 gives the label
     * on the 65 branch, while type 0 gives the fallback text. Codes here match those in
     * getGasTypeShort, so a new code needs an entry in both tables.
     */
    fun getGasType(type: Byte): String {
        // Fallback label, returned when no branch of the when matches.
        var name = "Неизвестный газ"
        // Each branch compares against a Byte literal because type is a Byte; comparing against
        // plain Int literals would not match these cases.
        when(type) {
            1.toByte() -> name = "Метан CH4"
            2.toByte() -> name = "Этилен C2H4"
            3.toByte() -> name = "Пропан C3H8"
            4.toByte() -> name = "н-бутан C4H10"
            5.toByte() -> name = "1-бутен C4H8"
            6.toByte() -> name = "2-метилпропан (изобутан) i-C4H10 "
            7.toByte() -> name = "н-пентан C5H12"
            8.toByte() -> name = "Циклопентан С5Н10"
            9.toByte() -> name = "н-гексан C6H14"
            10.toByte() -> name = "Циклогексан С6Н12"
            11.toByte() -> name = "Этан C2H6"
            12.toByte() -> name = "Метанол СН3OH"
            13.toByte() -> name = "Бензол С6Н6"
            14.toByte() -> name = "Пропилен (пропен)C3H6 "
            15.toByte() -> name = "Этанол С2Н5ОН"
            16.toByte() -> name = "н-гептан С7Н16"
            17.toByte() -> name = "Оксид этилена С2Н4О "
            18.toByte() -> name = "Диоксид углерода СО2"
            19.toByte() -> name = "2-пропанон (ацетон) C3H6O "
            20.toByte() -> name = "2-метилпропен (изобутилен) i-C4H8 "
            21.toByte() -> name = "2-метил-1,3- бутадиен (изопрен) C5H8"
            22.toByte() -> name = "Ацетилен С2Н2"
            23.toByte() -> name = "Акрилонитрил C3H3N "
            24.toByte() -> name = "Метилбензол (толуол) С7Н8 "
            25.toByte() -> name = "Этилбензол С8Н10"
            26.toByte() -> name = "н-октан С8Н18"
            27.toByte() -> name = "Этилацетат С4Н8О2"
            28.toByte() -> name = "Бутилацетат С6Н12О2 "
            29.toByte() -> name = "1,3-бутадиен (дивинил) С4Н6 "
            30.toByte() -> name = "1,2-дихлорэтан С2Н4Cl2 "
            31.toByte() -> name = "Диметилсульфид C2H6S "
            32.toByte() -> name = "1-гексен С6Н12"
            33.toByte() -> name = "2-бутанол (втор-бутанол) sec-C4H9OH"
            34.toByte() -> name = "Винилхлорид С2Н3Cl "
            35.toByte() -> name = "Циклопропан С3Н6"
            36.toByte() -> name = "Диметиловый эфир С2Н6О "
            37.toByte() -> name = "Диэтиловый эфир С4Н10О "
            38.toByte() -> name = "Оксид пропилена С3Н6О "
            39.toByte() -> name = "Хлорбензол C6H5Cl"
            40.toByte() -> name = "2-бутанон (метилэтилкетон) C4H8O"
            41.toByte() -> name = "2-метил-2-пропанол (трет-бутанол) tert-С4Н9ОH"
            42.toByte() -> name = "2-метокси-2- метилпропан (метилтретбутиловый эфир) Tert-С5Н12О"
            43.toByte() -> name = "2-пропанол (изопропанол) i-С3Н7ОН"
            44.toByte() -> name = "Октен С8Н16"
            45.toByte() -> name = "2-метилбутан (изопентан) i-С5Н12 "
            46.toByte() -> name = "Метантиол (метилмеркаптан) СН3SH"
            47.toByte() -> name = "Этантиол (этилмеркаптан) С2Н5SH"
            48.toByte() -> name = "Ацетонитрил С2Н3N"
            49.toByte() -> name = "Диметилдисульфид С2Н6S2 "
            50.toByte() -> name = "Бензин4"
            51.toByte() -> name = "Дизельное топливо"
            52.toByte() -> name = "Керосин"
            53.toByte() -> name = "Уайт-спирит"
            54.toByte() -> name = "Аммиак NH3"
            55.toByte() -> name = "Сумма углеводородов по метану  С2-С10 (поверочный компонент метан)"
            56.toByte() -> name = "Сумма углеводородов С2-С10  (поверочный компонент пропан) "
            57.toByte() -> name = "Сероводород Н2S"
            58.toByte() -> name = "Хлористый водород HCL"
            59.toByte() -> name = "Фтористый водород HF"
            60.toByte() -> name = "Озон O3"
            61.toByte() -> name = "Моносилан (силан) SiH4"
            62.toByte() -> name = "Оксид азота NO"
            63.toByte() -> name = "Диоксид азота NO2"
            64.toByte() -> name = "Цианистый водород HCN"
            65.toByte() -> name = "Оксид углерода CO"
            66.toByte() -> name = "Диоксид серы SO2"
            67.toByte() -> name = "Хлор Cl2"
            68.toByte() -> name = "Кислород О2"
            69.toByte() -> name = "Водород Н2"
            70.toByte() -> name = "Формальдегид СН2О"
            71.toByte() -> name = "Несимметричный диметилгидразин С2Н8N2 "
            72.toByte() -> name = "Карбонилхлорид (фосген) СOCl2"
            73.toByte() -> name = "Фтор F2"
            74.toByte() -> name = "Фосфин PH3"
            75.toByte() -> name = "Арсин AsH3"
            76.toByte() -> name = "Уксусная кислота C2H4O2"
            77.toByte() -> name = "Гидразин N2H4"
            78.toByte() -> name = "Фенилэтилен (стирол) (винилбензол) C8H8"
            79.toByte() -> name = "н-пропилацетат C5H10O2"
            80.toByte() -> name = "Эпихлоргидрин C3H5СlO"
            81.toByte() -> name = "Хлористый бензил C7H7Сl"
            82.toByte() -> name = "Фурфуриловый спирт C5H6O2"
            83.toByte() -> name = "Моноэтанолами н (2- аминоэтанол) C2H7NO"
            84.toByte() -> name = "1-бутанол C4H9OH"
            85.toByte() -> name = "Диэтиламин C4H11N"
            86.toByte() -> name = "Фенол C6H5OH"
            87.toByte() -> name = "1,3- диметилбензол (м-ксилол) m-C8H10"
            88.toByte() -> name = "1,2- диметилбензол (о-ксилол) o-C8H10"
            89.toByte() -> name = "1,4- диметилбензол (п-ксилол) p-C8H10"
            90.toByte() -> name = "Нафталин С10Н8"
            91.toByte() -> name = "Бром Br2"
            92.toByte() -> name = " 2,3-дитиабутан (диметилдисуль фид) С2Н6S2"
            93.toByte() -> name = "2,5-фурандион (малеиновый ангидрид) C4H2O3"
            94.toByte() -> name = "Дисульфид углерода (сероуглерод) CS2"
            95.toByte() -> name = "Диметилсульфид C2H6S"
            96.toByte() -> name = "Муравьиная кислота CH2O2"
            97.toByte() -> name = "Этилцеллозольв (2- этоксиэтанол) С4Н10O2"
            98.toByte() -> name = "2-метил-1- пропанол (изобутанол) i- C4H9OH"
            99.toByte() -> name = "Циклогексанон C6H10O"
            100.toByte() -> name = "Tетраэтилортосиликат (TEOС) C8H20O4Si"
            101.toByte() -> name = "Акролеин C3H4O"
        }
        // The label is used as it stands, including any leading or trailing spaces in the table
        // entry.
        return name
    }

    /**
     * Builds the concentration text as the number from calcConcentration followed by a unit
     * suffix.
     */
    private fun formatGasConcentration(sensorData: GashubProcessor.HubData.SensorData): String {
        var res = ""
        // Appending to a String converts the value with its own toString, so the number appears
        // with no extra rounding or padding.
        res += sensorData.calcConcentration()
        // Only the two lowest bits of settingChannel choose the unit, so the result is always 0 to
        // 3 and one of the four branches always adds a suffix. Higher bits are ignored. For
        // example, settingChannel 0x06 masks to 2 and gets the third suffix.
        when(sensorData.settingChannel.toInt() and 3) {
            0 -> res += " ppm"
            1 -> res += " мг/м3"
            2 -> res += " НКПР"
            3 -> res += " % (об/д)"
        }
        return res
    }

    /**
     * Fills a reused row for the sensor at this position; every visibility is set on each bind, so
     * a recycled row keeps no flags from the sensor it showed before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position comes from RecyclerView and stays below getItemCount, which is items.size.
        val sensorData = items[position]
        holder.type.text = getGasType(sensorData.type)
        holder.concentration.text = formatGasConcentration(sensorData)

        // Each of these seven lines reads one bit of stateChannel, from 0x01 up to 0x40, and shows
        // its label only when that bit is set. For example, stateChannel 0x21 sets bits 0x01 and
        // 0x20, so thresh1 and rangeExceed are shown and the other five are hidden. Bit 0x80 is
        // not read. GONE also removes the hidden label from the layout.
        holder.thresh1.visibility = if (sensorData.stateChannel.toInt() and 1 != 0) View.VISIBLE else View.GONE
        holder.thresh2.visibility = if (sensorData.stateChannel.toInt() and 2 != 0) View.VISIBLE else View.GONE
        holder.thresh3.visibility = if (sensorData.stateChannel.toInt() and 4 != 0) View.VISIBLE else View.GONE
        holder.threshStel.visibility = if (sensorData.stateChannel.toInt() and 8 != 0) View.VISIBLE else View.GONE
        holder.threshTwa.visibility = if (sensorData.stateChannel.toInt() and 0x10 != 0) View.VISIBLE else View.GONE
        holder.rangeExceed.visibility = if (sensorData.stateChannel.toInt() and 0x20 != 0) View.VISIBLE else View.GONE
        holder.anotherAccidents.visibility = if (sensorData.stateChannel.toInt() and 0x40 != 0) View.VISIBLE else View.GONE

    }

    /**
     * Always matches the current items list, so it changes only when updateData replaces that
     * list.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Holds the row's views so binding does not search the view tree again each time a row is
     * reused.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        lateinit var type: TextView
        lateinit var concentration: TextView
        lateinit var thresh1: TextView
        lateinit var thresh2: TextView
        lateinit var thresh3: TextView
        lateinit var threshStel: TextView
        lateinit var threshTwa: TextView
        lateinit var rangeExceed: TextView
        lateinit var anotherAccidents: TextView

        /**
         * Looks up each child once, when RecyclerView creates the holder; the ids must exist in
         * the sensor_list_item layout.
         */
        init {
            type = view.findViewById(R.id.sensorType)
            concentration = view.findViewById(R.id.sensorConcentration)
            thresh1 = view.findViewById(R.id.sensorThresh1)
            thresh2 = view.findViewById(R.id.sensorThresh2)
            thresh3 = view.findViewById(R.id.sensorThresh3)
            threshStel = view.findViewById(R.id.sensorThreshStel)
            threshTwa = view.findViewById(R.id.sensorThreshTwa)
            rangeExceed = view.findViewById(R.id.sensorRangeExceed)
            anotherAccidents = view.findViewById(R.id.sensorAnotherAccidents)
        }
    }

    /**
     * Placed in the companion so other code can get a short label from a type code without an
     * adapter instance.
     */
    companion object {
        /**
         * Short label for a type code, in the same code range as getGasType. Codes outside 1 to
         * 101 return the full fallback text rather than a short one.
         */
        fun getGasTypeShort(type: Byte): String {
            var name = "Неизвестный газ"
            // Entries must follow the same numbering as getGasType, so that both labels name the
            // same gas for any code.
            when(type) {
                1.toByte() -> name = "CH4"
                2.toByte() -> name = "C2H4"
                3.toByte() -> name = "C3H8"
                4.toByte() -> name = "C4H10"
                5.toByte() -> name = "C4H8"
                6.toByte() -> name = "i-C4H10"
                7.toByte() -> name = "C5H12"
                8.toByte() -> name = "С5Н10"
                9.toByte() -> name = "C6H14"
                10.toByte() -> name = "С6Н12"
                11.toByte() -> name = "C2H6"
                12.toByte() -> name = "СН3OH"
                13.toByte() -> name = "С6Н6"
                14.toByte() -> name = "C3H6"
                15.toByte() -> name = "С2Н5ОН"
                16.toByte() -> name = "С7Н16"
                17.toByte() -> name = "С2Н4О"
                18.toByte() -> name = "СО2"
                19.toByte() -> name = "C3H6O"
                20.toByte() -> name = "i-C4H8"
                21.toByte() -> name = "C5H8"
                22.toByte() -> name = "С2Н2"
                23.toByte() -> name = "C3H3N"
                24.toByte() -> name = "С7Н8"
                25.toByte() -> name = "С8Н10"
                26.toByte() -> name = "С8Н18"
                27.toByte() -> name = "С4Н8О2"
                28.toByte() -> name = "С6Н12О2"
                29.toByte() -> name = "С4Н6"
                30.toByte() -> name = "С2Н4Cl2"
                31.toByte() -> name = "C2H6S"
                32.toByte() -> name = "С6Н12"
                33.toByte() -> name = "sec-C4H9OH"
                34.toByte() -> name = "С2Н3Cl"
                35.toByte() -> name = "С3Н6"
                36.toByte() -> name = "С2Н6О"
                37.toByte() -> name = "С4Н10О"
                38.toByte() -> name = "С3Н6О"
                39.toByte() -> name = "C6H5Cl"
                40.toByte() -> name = "C4H8O"
                41.toByte() -> name = "tert-С4Н9ОH"
                42.toByte() -> name = "tert-С5Н12О"
                43.toByte() -> name = "i-С3Н7ОН"
                44.toByte() -> name = "С8Н16"
                45.toByte() -> name = "i-С5Н12"
                46.toByte() -> name = "СН3SH"
                47.toByte() -> name = "С2Н5SH"
                48.toByte() -> name = "С2Н3N"
                49.toByte() -> name = "С2Н6S2"
                50.toByte() -> name = "Бензин4"
                51.toByte() -> name = "Диз. топ."
                52.toByte() -> name = "Керосин"
                53.toByte() -> name = "Уайт спирит"
                54.toByte() -> name = "NH3"
                55.toByte() -> name = "С2-С10(CH4)"
                56.toByte() -> name = "С2-С10(C3H8)"
                57.toByte() -> name = "Н2S"
                58.toByte() -> name = "HCL"
                59.toByte() -> name = "HF"
                60.toByte() -> name = "O3"
                61.toByte() -> name = "SiH4"
                62.toByte() -> name = "NO"
                63.toByte() -> name = "NO2"
                64.toByte() -> name = "HCN"
                65.toByte() -> name = "CO"
                66.toByte() -> name = "SO2"
                67.toByte() -> name = "Cl2"
                68.toByte() -> name = "О2"
                69.toByte() -> name = "Н2"
                70.toByte() -> name = "СН2О"
                71.toByte() -> name = "С2Н8N2"
                72.toByte() -> name = "СOCl2"
                73.toByte() -> name = "F2"
                74.toByte() -> name = "PH3"
                75.toByte() -> name = "AsH3"
                76.toByte() -> name = "C2H4O2"
                77.toByte() -> name = "N2H4"
                78.toByte() -> name = "C8H8"
                79.toByte() -> name = "C5H10O2"
                80.toByte() -> name = "C3H5СlO"
                81.toByte() -> name = "C7H7Сl"
                82.toByte() -> name = "C5H6O2"
                83.toByte() -> name = "C2H7NO"
                84.toByte() -> name = "C4H9OH"
                85.toByte() -> name = "C4H11N"
                86.toByte() -> name = "C6H5OH"
                87.toByte() -> name = "m-C8H10"
                88.toByte() -> name = "o-C8H10"
                89.toByte() -> name = "p-C8H10"
                90.toByte() -> name = "С10Н8"
                91.toByte() -> name = "Br2"
                92.toByte() -> name = "С2Н6S2"
                93.toByte() -> name = "C4H2O3"
                94.toByte() -> name = "CS2"
                95.toByte() -> name = "C2H6S"
                96.toByte() -> name = "CH2O2"
                97.toByte() -> name = "С4Н10O2"
                98.toByte() -> name = "i-C4H9OH"
                99.toByte() -> name = "C6H10O"
                100.toByte() -> name = "C8H20O4Si"
                101.toByte() -> name = "C3H4O"
            }
            return name
        }
    }
}
