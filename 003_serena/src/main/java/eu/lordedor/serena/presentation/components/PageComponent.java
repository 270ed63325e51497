package eu.lordedor.serena.presentation.components;

/**
 * Componente di pagina: produce un frammento HTML.
 */
public abstract class PageComponent {

	public abstract String getContent();
}
