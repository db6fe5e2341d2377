/*
 * Runs as a background thread that watches free space on one configured disk and, when it falls
 * below a configured minimum, deletes the top-level entries of configured folders, oldest first.
 * Each pass measures the disk, cleans if needed, re-measures and then sleeps for the polling
 * interval. The free and total fields hold whole gigabytes and are refreshed by run, while delete
 * re-measures into a local value.
 */
package art.servers.gost.access.controller;

import art.servers.gost.access.Shared;
import art.servers.gost.access.configuration.ConfigurationDetail_Cleaner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Controller_Cleaner extends Controller
{
	protected String name = null;
	private CreationTimeComparator comparator = new CreationTimeComparator();
	private ConfigurationDetail_Cleaner configuration = null;
	private File path = null;
	private long free = 0;
	private long total = 0;


	public Controller_Cleaner(ConfigurationDetail_Cleaner configuration)
	{
		name = Shared.getMessage("Controller cleaner");

		this.setName(name);

		this.configuration = configuration;
		// This disk is only measured; the folders actually cleaned come from configuration.paths.
		this.path = new File(configuration.disk);
	}


	@Override
	public void run()
	{
				
		Shared.traceInformation(name,Shared.getMessage("Starting"));

		while (!this.isInterrupted())
		{
		
			String mensaje=null;
			DecimalFormat formato1 = new DecimalFormat("###,###,###");
	
			try
			{

				// Space values are kept in GB
				this.free = path.getFreeSpace() / 1073741824;
				this.total = path.getTotalSpace() / 1073741824;

				mensaje = Shared.getMessage("Free") + " " + formato1.format(free) + " " + Shared.getMessage("GB") + ", ";
				mensaje = mensaje + Shared.getMessage("Minimum") + " " + formato1.format(configuration.minimumFreeSpace) + " " + Shared.getMessage("GB");

				List<File> lfile = new ArrayList<File>();

				// Division by 1073741824 (2^30) truncates, so 5.9 GB free counts as 5, and
				// cleaning starts only when that whole number is strictly below the minimum.
				if (free < configuration.minimumFreeSpace)
				{
			
					// Here path is each folder string, hiding the disk field; a folder whose
					// listing fails (listFiles returning null) is skipped by the empty catch.
					for (String path : configuration.paths)
					{
						try
						{
							File folder = new File(path);
							lfile.addAll(Arrays.asList(folder.listFiles()));
						}
						catch (Exception e)
						{

						}
					}

					// Entries from all folders are pooled, so the oldest across every folder go
					// first.
					delete(lfile);
					
					
					this.free = path.getFreeSpace() / 1073741824;
					this.total = path.getTotalSpace() / 1073741824;

					mensaje = Shared.getMessage("Free") + " " + formato1.format(free) + " " + Shared.getMessage("GB") + ", ";
					mensaje = mensaje + Shared.getMessage("Minimum") + " " + formato1.format(configuration.minimumFreeSpace) + " " + Shared.getMessage("GB");

				}
			}
			catch (Exception e)
			{
				Shared.traceError(name, Shared.getMessage("Clean"), e);
			}

			try
			{
				// Sleep takes milliseconds, hence the factor 1000; if sleeping fails the thread
				// interrupts itself, which ends the loop.
				sleep(configuration.polling * 1000);
			}
			catch (Exception e)
			{
				interrupt();
			} 
		}
				
		Shared.traceInformation(name,Shared.getMessage("Finishing"));
    }


	// Deletes the oldest entries first until the free space exceeds the minimum
	private void delete(List<File> lfile)
	{
		
		Collections.sort(lfile, comparator);
		
		for (File file : lfile)
		{
			deleteAll(file);
			file.delete();
								
			long free = path.getFreeSpace() / 1073741824;
			
			// The comparison is strict: with a minimum of 10 and 10 GB now free, deletion
			// continues with the next entry.
			if (free > configuration.minimumFreeSpace)
			{

				return;

			}
		}
	}


	/**
	 * Children are removed first because File.delete only removes empty directories; any failure
	 * is ignored and the final delete is still attempted.
	 */
	private void deleteAll(File file)
	{
		
		try
		{
			for (File child : file.listFiles())
			{
				if (child.isDirectory())
				{
					deleteAll(child);
					file.delete();
				}
				else
				{
					child.delete();
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		file.delete();
	}
	

	// Orders files by creation time, oldest first
	private class CreationTimeComparator implements Comparator
	{


		@Override
		public int compare(Object o1, Object o2)
		{			
			
			try
			{
				File file1 = (File) o1;
				File file2 = (File) o2;

				BasicFileAttributes attr1 = Files.readAttributes(Paths.get(file1.getAbsolutePath()), BasicFileAttributes.class);
				BasicFileAttributes attr2 = Files.readAttributes(Paths.get(file2.getAbsolutePath()), BasicFileAttributes.class);

				long timestamp1 = attr1.creationTime().toMillis();
				long timestamp2 = attr2.creationTime().toMillis();

				if (timestamp1 > timestamp2)
				{
					return 1;
				}
				else if (timestamp1 >= timestamp2)
				{
					return 0;
				}
				else
				{
					return -1;
				}				
			}
			catch (Exception e)
			{
				
			}
			
			// Files whose attributes cannot be read compare as equal, so the stable sort leaves
			// them in listing order.
			return 0;
		}
	}

}
