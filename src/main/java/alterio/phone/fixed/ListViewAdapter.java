package alterio.phone.fixed;

/**
 * PhoneFixed 中列表的适配器；目前只作字段类型，没有调用
 */
class ListViewAdapter {
}
