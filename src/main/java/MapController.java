public class MapController
{

	/** Sinaliza, pelo teclado, o pedido pendente que é tratado em update. */
	public static boolean cancelPending = false;

	/** HUD de selecionado. */
	protected Widget hud;
	
	/** Renderizador do destaque de tiles da unidade selecionada. */
	private HighlightRenderer sceneRenderer;
	
	/** Referência à unidade atualmente selecionada. */
	private Actor selectedUnit;
	
	/** Efeito aplicado às entidades encontradas a partir da unidade selecionada. */
	private EventTask idleEffect;

	/** Referência ao mapa, para consultas simples. */
	private TileMapScene host;

	/** Câmera usada na hora de desenhar os objetos na tela. */
	private WorldCamera viewport;
	
	/** Largura de cada tile. */
	private int tileWidth;
	
	/** Altura de cada tile. */
	private int tileHeight;
	
	/** Quantidade de pixels que indica o alinhamento do tile. */
	private int snapX;
	
	/** Quantidade de pixels que indica o alinhamento do tile. */
	private int snapY;
	
	/** Indica se o jogador está arrastando a unidade selecionada. */
	private boolean dragging;
	
	/** 
	 * X do tile onde a próxima unidade criada será posicionada; -1 para centralizá-la na tela. 
	 */
	public static int pendingTileX = -1;
	
	/** @see #pendingTileX */
	public static int pendingTileY;

	public MapController( TileMapScene host )
	{
		this.host = host;
		this.viewport = host.getViewport();
		
		tileWidth = 16;
		tileHeight = 16;
		
		idleEffect = EffectFactory.create( 125 );
		
		snapX = ( int ) WorldCamera.fixedX( tileWidth );
		snapY = ( int ) WorldCamera.fixedY( tileHeight );
		
		hud = GameMenus.buildTwoButtonMenu();
		sceneRenderer = new HighlightRenderer( tileWidth, tileHeight );
	}
	
	/**
	 * Avança um passo enquanto há uma unidade selecionada.
	 * 
	 * @param elapsed milissegundos desde o passo anterior
	 * @return 1 se a unidade foi posicionada, 2 se a seleção foi cancelada, 3 ou 4 conforme a ação, ou 0
	 */
	public int update( int elapsed ) 
	{
		if ( selectedUnit == null )
			return 0;
		
		// aplica o efeito às entidades do tipo 1 encontradas a partir da unidade selecionada
		if ( selectedUnit != null && selectedUnit.getMargin() > 0 )
		{
			Actor found;
			for ( TileMap.beginSearch( selectedUnit, false ); ( found = TileMap.nextTileOfType( 1 ) ) != null; )
			{
				if ( !found.isMovable() || found.isIdle() )
				{
					continue;
				}

				found.addComponent( idleEffect );
			}
		}
		
		selectedUnit.update( elapsed );
			
		Command action = null;

		action = hud != null ? hud.getAction( elapsed ) : null;
		
		// Placement can be triggered by the HUD action with id 4 or by either pending flag; both
		// flags are cleared first so one request is handled only once.
		if ( ( action != null && action.getId() == 4 ) || cancelPending || GameMenus.cancelKeyPressed )
		{
			GameMenus.cancelKeyPressed = false;
			cancelPending = false;
			
			// caso haja área suficiente no tile, cria a entidade.
			if ( isAreaClear() )
			{
				// In state 25, when highlighted tiles exist, the unit may be placed only on one of
				// them; otherwise the selection is dropped and 2 is returned.
				if ( TutorialController.getState() == 25 )
				{
					final int x = selectedUnit.getTileX();
					final int y = selectedUnit.getTileY();
					
					if ( sceneRenderer.hasTiles() && !sceneRenderer.contains( x, y ) )
					{
						clearSelection();
						
						return 2;
					}
				}
				
				// When the cost cannot be paid, nothing is placed and 4 is returned with the unit
				// still selected.
				if ( Game.canAfford( selectedUnit.getValue() ) )
				{
					// The reference is kept because setSelectedUnit(null) below clears the field
					// before the unit is handed to the map and the registry.
					final Actor unit = selectedUnit;
					
					// coloca a entidade dentro da matriz de colisão (a entidade já está visualmente dentro do mapa).
					TileMap.placeEntity( selectedUnit, true );
					
					selectedUnit.startCountdown();
					selectedUnit.updateScreen( host.getViewport() );

					// exibe os efeitos de custo e de recompensa sobre a entidade criada.
					Game.award( selectedUnit, -selectedUnit.getValue(), 137 );
					Game.award( selectedUnit, selectedUnit.getGainAmount(), 136 );

					Game.addXp( selectedUnit.getGainAmount() );
					
					setSelectedUnit( null );
					host.addSprite( unit );
					
					TutorialController.onSpriteEvent( unit );
					GameScreens.onBuildingPlaced( unit );
					
					return 1;
				}
				
				return 4;
			}
			else
			{
				if ( TutorialController.isDone() )
				{
					String message;
					if ( selectedUnit.getType() == 3 )
					{
						message = GameMenus.getLocalizedString( 203 );
					}
					else
					{
						// verifica se algum tile da área, dentro dos limites do mapa, está livre
						boolean hasFreeTile = false;
						final int x = selectedUnit.getTileX();
						final int w = selectedUnit.getWidth();
						
						// These bounds checks match isAreaClear, so the loop never indexes outside
						// tileStates.
						if ( x >= 0 && x + w <= TileMap.tileStates.length )
						{
							final int y = selectedUnit.getTileY();
							final int h = selectedUnit.getHeight();
							
							if ( y >= 0 && y + h <= TileMap.tileStates[0].length )
							{
								// The labelled break stops at the first free tile, because one
								// free tile is enough to pick the message.
								search:
								for ( int i = x; i < x + w; i++ )
								{
									for ( int j = y; j < y + h; j++ )
									{
										if ( !TileMap.isOccupied( selectedUnit, i, j ) )
										{
											hasFreeTile = true;
											break search;
										}
									}
								}
							}
						}
						
						// The unit's width and height in tiles fill the two placeholders of the
						// chosen message.
						message = GameMenus.formatString( GameMenus.getLocalizedString( hasFreeTile ? 201 : 202 ),
						        new String[]
						        {
						                selectedUnit.getWidth() + "", selectedUnit.getHeight() + ""
						        } );
					}
					
					Game.showMessage( message );
				}
				else
				{
					// Outside hint mode a blocked placement only changes the game state, and only
					// from states 25 and 11.
					switch ( TutorialController.getState() )
					{
						case 25:
						{
							TutorialController.setState( (byte) 21, true );
							break;
						}
						case 11:
						{
							TutorialController.setState( (byte) 8, true );
							break;
						}
					}
				}
				
				return 0;
			}
		}
		else if ( ( action != null && action.getId() == 5 ) 
				|| GameMenus.specialKeyPressed )
		{
			GameMenus.specialKeyPressed = false;
			clearSelection();
			
			return 2;
		}
		else if ( action != null && action.getId() == 3 )
		{
			return 3;
		}

		return 0;
	}
	
	public final void paint( GraphicsContext g ) 
	{
		if ( selectedUnit == null )
			return;

		paintSelected( g );
		
		if ( !isAreaClear() )
			System.currentTimeMillis();
		
		final int x = viewport.toScreenX( selectedUnit.getX() );
		final int y = viewport.toScreenY( selectedUnit.getY() );
		
		selectedUnit.getSprite().draw( x, y, 0 );
		
		// hudX is the horizontal middle of the unit on screen, and hudY is its bottom edge.
		final int hudX = x + ( WorldCamera.scaleX( selectedUnit.getWidth() * tileWidth ) >> 1 );
		final int hudY = y + WorldCamera.scaleY( selectedUnit.getHeight() * tileHeight );
		
		if ( hud != null )
			hud.setPosition( hudX, hudY );
		
		if ( hud != null )
			hud.paint( g );
	}
	
	private void paintSelected( GraphicsContext g ) 
	{
		HighlightRenderer sceneRenderer = getSceneRenderer();
		
		int frame = -1;
		// Unknown unit types leave the frame at -1.
		switch ( selectedUnit.getType() )
		{
			case 1:
				frame = 3;
				break;
			case 2:
				frame = 4;
				break;
			case 3:
				frame = 5;
				break;
			case 4:
				frame = 6;
				break;
			default:
				break;
		}

		sceneRenderer.setMode( frame );
		
		getSceneRenderer().render( g, viewport, false );
	}
	
	/**
	 * False when any tile of the footprint lies outside the map or is occupied; x + w equal to the
	 * length is still inside.
	 */
	protected boolean isAreaClear() 
	{
		final int x = selectedUnit.getTileX();
		final int w = selectedUnit.getWidth();
		
		// tileStates is indexed [x][y], so its first dimension bounds X and its inner arrays bound
		// Y.
		if ( x < 0 || x + w > TileMap.tileStates.length )
			return false;
		
		final int y = selectedUnit.getTileY();
		final int h = selectedUnit.getHeight();
		
		if ( y < 0 || y + h > TileMap.tileStates[0].length )
			return false;
		
		for ( int i = x; i < x + w; i++ )
		{
			for ( int j = y; j < y + h; j++ )
			{
				if ( !TileMap.isOccupied( selectedUnit, i, j ) )
					continue;
				
				return false;
			}
		}
		
		return true;
	}
	
	public final void paintIfSelected( GraphicsContext g ) 
	{
		if ( selectedUnit == null )
			return;
		
		paintSelected( g );
	}
	
	public final void handleEvent( InputEvent event ) 
	{
		if ( hud != null )
			hud.handleEvent( event );

		if ( dragging )
		{
			// These event types end the drag, and the event is still marked consumed below so
			// nothing else reacts to it.
			if ( event.getType() == 1202 || event.getType() == 1302
			        || event.getType() == 1101 )
			{
				dragging = false;
			}
			// a unidade segue o cursor
			else
			{
				final Touch currentPos = event.getPosition();
				final int x = currentPos.getX();
				final int y = currentPos.getY();
				final Actor selectedUnit = this.selectedUnit;
				if ( selectedUnit != null )
				{
					final WorldCamera viewport = this.viewport;
					final int tileWidth = this.tileWidth;
					final int tileHeight = this.tileHeight;
					
					final int screenWidth = MainGameCanvas.getCanvasWidth();
					final int screenHeight = MainGameCanvas.getCanvasHeight();
					
					// mantém o cursor a pelo menos um tile das bordas da tela
					final int clampedX = Math.min( Math.max( x, tileWidth ), screenWidth - tileWidth );
					final int clampedY = Math.min( Math.max( y, tileHeight ), screenHeight - tileHeight );
				
					// indica a posição central do objeto (o x e y do PM devem obedecer à posição do centro da unidade na tela).
					final float posX = viewport.toViewX( clampedX ) - ( ( ( tileWidth * selectedUnit.getWidth() ) - tileWidth ) >> 1 );
					final float posY = viewport.toViewY( clampedY ) - ( ( ( tileHeight * selectedUnit.getHeight() ) - tileHeight ) >> 1 );
					
					// Rounds each coordinate down to a multiple of the snap size; with snapX 16,
					// an X of 37.5 becomes 37.5 - 5 = 32.5, since only the integer part is used
					// for the remainder.
					selectedUnit.setPosition( posX - ( (int) posX % snapX ), posY
					        - ( ( (int) posY ) % snapY ) );
				}
			}
			
			event.consumed = true;
		}
		else
		{
			if ( event.getType() == 1000 )
			{
				final Actor selectedUnit = this.selectedUnit;
				if ( selectedUnit == null )
					return;
				
				// caso o clique tenha sido sobre o personagem, inicia o movimento.
				if ( selectedUnit.hitTest( event ) )
				{
					dragging = true;
					event.consumed = true;
				}
			}
		}
	}

	/**
	 * Converte teclas em eventos de ponteiro na posição do cursor.
	 */
	public final void handleKeyPress( int keyDownAction, int keyPressedAction, int keyUpAction )
	{
		// ignora comandos enquanto houver um pedido pendente
		if ( cancelPending )
			return;
			
		// While cancelPending is set, every later key is ignored until update clears the flag.
		if ( keyDownAction == 22 )
		{
			cancelPending = true;
			return;
		}
		else if ( keyPressedAction == 0 && keyUpAction == 53 )
		{
			cancelPending = true;
			return;
		}
		
		InputEvent event;
		
		// "pressiona" na entidade automaticamente, sem requisitar nada do sistema
		if ( keyPressedAction == 0 )
		{
			event = new InputEvent();

			event.setType( 1000 );
			event.setPosition( PointerCursor.getX(), PointerCursor.getY() );
			// The same event object is reused, so the type and position must be set again before
			// each call.
			handleEvent( event );
			
			// arrasta na posição do cursor
			event.setType( 1200 );
			event.setPosition( PointerCursor.getX(), PointerCursor.getY() );
			handleEvent( event );
			return;
		}
		
		// arrasta e "solta" na entidade automaticamente, sem requisitar nada do sistema
		event = new InputEvent();
		
		event.setType( 1201 );
		event.setPosition( PointerCursor.getX(), PointerCursor.getY() );
		handleEvent( event );
		
		event.setType( 1202 );
		event.setPosition( PointerCursor.getX(), PointerCursor.getY() );
		handleEvent( event );
	}

	public final void spawnUnit( int index )
	{
		Actor unit;
		
		if ( ( unit = SpriteFactory.getTemplate( index ) ) == null )
			return;
		
		// The empty unit is selected before the copy, so the selection effect is added to it
		// first.
		final Actor clone = Actor.create( (byte) 5 );
		setSelectedUnit( clone );

		Actor.copy( unit, clone );

		// centraliza o clone na tela ou o posiciona no tile pendente
		final WorldCamera viewport = this.viewport;
		float posx;
		float posy;
		
		// pendingTileX of -1 centres the unit on screen; any other value is used once and then
		// reset.
		if ( pendingTileX == -1 )
		{
			posx = viewport.toViewX( ( MainGameCanvas.getCanvasWidth() >> 1 ) - ( ( clone.getWidth() * tileWidth ) >> 1 ) );
			posy = viewport.toViewY( ( MainGameCanvas.getCanvasHeight() >> 1 ) - ( ( clone.getHeight() * tileHeight ) >> 1 ) );
			
			clone.setPosition( posx - ( (int) posx % snapX ), posy - ( (int) posy % snapY ) );
		}
		else
		{
			// A pending tile is placed exactly on the tile grid, with no snap applied.
			clone.setPosition( pendingTileX * tileWidth, pendingTileY * tileHeight );

			pendingTileX = -1;
		}
		
		// Clearing the flag stops a cancel key pressed before this from placing the new unit at
		// once.
		GameMenus.cancelKeyPressed = false;
		
		clone.computeSpeedUpPrice();
		clone.setWorld( host );
		
		// Outside hint mode, only units of type 1 are activated and animated.
		if ( !TutorialController.isDone() 
				&& clone.getType() == 1 )
		{
			clone.setActive( true );
			clone.startWalking();
		}
	}

	public final void clearSelection() {
		if ( selectedUnit != null )
			selectedUnit.release();
		setSelectedUnit( null );
	}

	public final void setHighlight( final int[] x, final int[] y )
	{
		// A null X array hides the highlight and also clears its tiles.
		getSceneRenderer().setEnabled( x != null );
		getSceneRenderer().setTiles( x, y );
	}

	protected HighlightRenderer getSceneRenderer() {
		return sceneRenderer;
	}
	
	/**
	 * The effect with id 131 marks the selection, so it is moved from the old unit to the new one.
	 */
	protected final void setSelectedUnit( Actor unit )
	{
		Actor selectedUnit = this.selectedUnit;
		
		if ( selectedUnit != null )
			selectedUnit.stopComponent( 131 );

		if ( unit != null )
			unit.addComponent( EffectFactory.create( 131 ) );

		this.selectedUnit = unit;
	}

	protected final TileMapScene getHost() {
		return host;
	}

	protected final Actor getSelectedUnit() {
		return selectedUnit;
	}

	protected final WorldCamera getViewport() {
		return viewport;
	}

	protected final int getTileWidth() {
		return tileWidth;
	}

	protected final int getTileHeight() {
		return tileHeight;
	}

}
