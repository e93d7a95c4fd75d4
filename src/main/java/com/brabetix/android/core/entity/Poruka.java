/*
 * Represents a message in a conversation, marked as from the client or the back office and as read
 * or unread. odgovori builds a reply within an existing conversation.
 */
package com.brabetix.android.core.entity;

import com.brabetix.android.core.entity.extended.DogadjajTypeEnum;
import com.brabetix.android.core.util.GuidUtil;

import java.util.Date;

public class Poruka extends BasicActionData
{

	/**
	 * Values for the type field.
	 */
	public static final int CLIENT = 1;
	public static final int BACKOFFICE = 0;

	public int type;
	public int brojac = 0;
	public String conversationId;
	public String autor;
	public int procitana;
	public Date datumVrijemeDolaska;

	public String tekst;

	public String vezano;

	public String vezanoDogadjajId;
	public DogadjajTypeEnum vezaniDogadjajTip = DogadjajTypeEnum.undefined;
	public Date dogadjajDatumVrijeme;

	public String avatarUrl;

	public String lokacijaNaziv;

	public Poruka()
	{
		super();
	}

	/**
	 * Defaults to an unread back-office message with a fresh id.
	 */
	@Override
	public void init()
	{
		type = BACKOFFICE;
		procitana = 0;
		this.id = GuidUtil.newId();
	}

	public void markAsRed()
	{
		this.procitana = 1;
	}

	public void markAsUnred()
	{
		this.procitana = 0;
	}

	public static Poruka odgovori(String conversationId)
	{
		Poruka p = new Poruka();
		p.init();
		// 1 equals CLIENT, so replies built here count as client messages.
		p.type = 1;
		p.conversationId = conversationId;
		return p;
	}

}
