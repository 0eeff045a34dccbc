package cmstub;

/**
 * Channels (table channel, key name; dotted names form a hierarchy, searched with namePrefix),
 * with titles per language. Changes need permissionGlobalRTCEdit.
 */
public class ChannelEntity extends Entity {

	/**
	 * Creates the entity.
	 *
	 * @param name the wire name
	 */
	public ChannelEntity(String name) {
		super(name, "channel", "name");
		declareSettable(new String[] {"title"});
		setWritePermission(ObjClassEntity.RTC_EDIT);
	}
}
